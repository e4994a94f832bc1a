/*
 * Sets up the conversation module: initModule registers two JSON codecs with BeanMessage.codecs,
 * and getServices supplies a ConversationServiceImpl under ConversationService. Both codecs store
 * a ChatMessage as DBMessageData keyed by its uuid with a JSON body. They differ only in their
 * data type string and in how decode reads the content.
 */
package com.syroren.im.conversation._internals;

import com.syroren.im.HMR;
import com.syroren.im.conversation.ConversationService;
import com.syroren.im.id.IDFactory;
import com.syroren.im.services.chat.ChatContent;
import com.syroren.im.services.chat.ChatMessage;
import com.syroren.im.services.chat.ChatMessageStates;
import com.syroren.im.shared.CodecManager;
import com.syroren.im.shared.ServiceProvider;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class SPConversationModuleLoader implements ServiceProvider.ModuleLoader {

    @Override
    public void initModule() {
        registerChatMessageCodecs();
    }

    @Override
    public Map<Class<? extends ServiceProvider.Service>, ServiceProvider.Service> getServices() {
        // Each call builds a fresh map holding a new ConversationServiceImpl, using an anonymous
        // HashMap subclass with an initializer block.
        return new HashMap<Class<? extends ServiceProvider.Service>, ServiceProvider.Service>() {
            {
                put(ConversationService.class, new ConversationServiceImpl());
            }
        };
    }

    private static void registerChatMessageCodecs() {
        BeanMessage.codecs.register(generateCodec("hmr_text_message"));
        BeanMessage.codecs.register(generateCodec("chat_message"));
    }

    /**
     * The data type is captured by the anonymous codec; decode checks it to choose how to read the
     * content.
     */
    private static CodecManager.Codec<String, BeanMessage.DBMessageData, HMR.Message> generateCodec(String dataType) {
        return new CodecManager.Codec<String, BeanMessage.DBMessageData, HMR.Message>() {
            @Override
            public String getDataType() {
                return dataType;
            }

            @Override
            public Class<? extends HMR.Message> getModelClass() {
                return ChatMessage.class;
            }

            @Override
            public BeanMessage.DBMessageData encode(HMR.Message model) {
                // The cast means encode accepts only ChatMessage models; any other Message type
                // throws ClassCastException.
                ChatMessage m = (ChatMessage) model;
                JSONObject json = new JSONObject();
                json.put("uuid", m.getUuid());
                json.put("ts", m.getTimestamp());
                // Identifiers, state and content are stored as strings, and decode reverses them
                // with IDFactory.fromString, makeState and makeContent.
                json.put("sender", IDFactory.toString(m.getSender()));
                json.put("receiver", IDFactory.toString(m.getReceiver()));
                json.put("state", ChatMessageStates.makeString(m.getState()));
                json.put("contentType", ChatContent.getDataType(m.getContent()));
                json.put("content", ChatContent.makeString(m.getContent()));

                // The record id is the message uuid, the same value stored under "uuid" in the
                // JSON.
                return new BeanMessage.DBMessageData(m.getUuid(), json.toString());
            }

            @Override
            public HMR.Message decode(BeanMessage.DBMessageData data) {
                // org.json getters throw JSONException when a key is missing, so a record that
                // lacks any field read below fails to decode.
                JSONObject json = new JSONObject(data.content);
                ChatMessage m = new ChatMessage();
                m.setUuid(json.getString("uuid"));
                m.setTimestamp(json.getLong("ts"));
                m.setSender(IDFactory.fromString(json.getString("sender")));
                m.setReceiver(IDFactory.fromString(json.getString("receiver")));
                m.setState(ChatMessageStates.makeState(json.getString("state")));
                if ("hmr_text_message".equals(getDataType())) {
                    // Legacy text records keep their text under "text" with content type 0
                    m.setContent(ChatContent.makeContent(0, json.getString("text")));
                } else {
                    // The content type and content string are read back exactly as encode wrote
                    // them.
                    m.setContent(ChatContent.makeContent(json.getInt("contentType"), json.getString("content")));
                }

                return m;
            }
        };
    }
}
