/*
 * A module loader that, on init, registers JSON codecs for messages with the `BeanMessage` and
 * `BeanConversation` codec registries. It also exposes the chat store and chat upgrade services.
 * Each codec turns a `Message` into JSON text with short keys ("uuid", "ts", "sender" and so on)
 * and parses it back. When a codec's data type is "hmr_text_message", it decodes the body from the
 * "text" key as content type 0.
 */
package com.syroren.im._internals;

import com.syroren.im._internals.shared.CodecManager;
import com.syroren.im._internals.utility.ServiceProvider;
import com.syroren.im.model.chat.Content;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.chat.PushContent;
import com.syroren.im.model.chat.states.StateFactory;
import com.syroren.im.model.id.IDFactory;
import com.syroren.im.service.ChatStoreService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class SPChatStoreModuleLoader implements ServiceProvider.ModuleLoader
{
  @Override
  public void initModule()
  {
    // Codecs are registered during module init, before any stored data of these types can be
    // decoded.
    registerChatMessageCodecs();
  }

  @Override
  public void deInitModule()
  {

  }

  @Override
  public Map<Class, ServiceProvider.Service> getServices()
  {
    // Each call builds a fresh map, so each call also creates new service instances.
    return new HashMap<Class, ServiceProvider.Service>()
    {
      {
        put(ChatStoreService.class, new ChatStoreServiceImpl());
        put(ChatUpgradeService.class, new ChatUpgradeService());
      }
    };
  }

  private static void registerChatMessageCodecs()
  {
      // These two codecs share one format and differ only in the data type they are registered
      // under.
      BeanMessage.codecs.register(generateCodec("hmr_text_message"));
      BeanMessage.codecs.register(generateCodec("chat_message"));
      // Registers the codec for the conversation's latest message, which, unlike the two above,
      // also keeps appExtra and pushContent.
      BeanConversation.codecs.register(generateLatestMessageCodec());
  }

  private static CodecManager.Codec<String, String, Message> generateLatestMessageCodec()
  {
      final String legacyType = "hmr_text_message";//兼容以前版本
      final String indexText = "text";
      final String indexAppExtra = "appExtra";
      final String indexPushContent = "pushContent";
      final String indexContentType = "contentType";
      final String indexContent = "content";
      final String indexUUID = "uuid";
      final String indexTimestamp = "ts";
      final String indexSender = "sender";
      final String indexReceiver = "receiver";
      final String indexState = "state";

      final String dataType = "chat_latest_message";//最近一条消息存储

      return new CodecManager.Codec<String, String, Message>()
      {
          @Override
          public String getDataType()
          {
              return dataType;
          }

          @Override
          public Class<? extends Message> getModelClass()
          {
              return Message.class;
          }

          // A null appExtra is written as "", so a round trip turns null into an empty string.
          @Override
          public String encode(Message chatMessage) throws JSONException
          {
              JSONObject json = new JSONObject();
              json.put(indexUUID, chatMessage.getUuid());
              json.put(indexTimestamp, chatMessage.getTimestamp());
              json.put(indexSender, IDFactory.makeString(chatMessage.getSender()));
              json.put(indexReceiver, IDFactory.makeString(chatMessage.getReceiver()));
              json.put(indexState, StateFactory.makeString(chatMessage.getState()));
              json.put(indexContentType, Content.getDataType(chatMessage.getContent()));
              json.put(indexContent, Content.makeString(chatMessage.getContent()));
              json.put(indexAppExtra,
                      chatMessage.getAppExtra() == null ? "" : chatMessage.getAppExtra());
              json.put(indexPushContent, PushContent.makeString(chatMessage.getPushContent()));

              return json.toString();
          }

          @Override
          public Message decode(String content) throws JSONException
          {
              // `getString`, `getLong` and `getInt` throw `JSONException` when a key is missing,
              // so uuid, ts, sender, receiver and state are required.
              JSONObject json = new JSONObject(content);
              Message msg = new Message();
              msg.setUuid(json.getString(indexUUID));
              msg.setTimestamp(json.getLong(indexTimestamp));
              msg.setSender(IDFactory.makeId(json.getString(indexSender)));
              msg.setReceiver(IDFactory.makeId(json.getString(indexReceiver)));
              msg.setState(StateFactory.makeState(json.getString(indexState)));
              // appExtra and pushContent are optional on decode; when absent, the message keeps
              // its default values.
              if (json.has(indexAppExtra))
              {
                  msg.setAppExtra(json.getString(indexAppExtra));
              }
              if (json.has(indexPushContent))
              {
                  msg.setPushContent(PushContent.makeContent(json.getString(indexPushContent)));
              }
              if (legacyType.equals(getDataType()))
              {
                  msg.setContent(Content.makeContent(0/*type*/, json.getString(indexText)));
              }
              else
              {
                  // Content type and content text are read together and rebuilt through
                  // `Content.makeContent`.
                  int contentType = json.getInt(indexContentType);
                  msg.setContent(Content.makeContent(contentType, json.getString(indexContent)));
              }

              return msg;
          }
      };
  }

  /**
   * Builds a codec for the stored message table, registered under the given data type. Its encoded
   * value pairs the uuid with the JSON text.
   */
  private static CodecManager.Codec<String, BeanMessage.DBMessageData, Message> generateCodec(String codecDataType)
  {
      final String legacyType = "hmr_text_message";//兼容以前版本
      final String indexText = "text";
      final String indexContentType = "contentType";
      final String indexContent = "content";
      final String indexUUID = "uuid";
      final String indexTimestamp = "ts";
      final String indexSender = "sender";
      final String indexReceiver = "receiver";
      final String indexState = "state";

      final String dataType = codecDataType;//codec类型，dataType不能删除与修改
      return new CodecManager.Codec<String, BeanMessage.DBMessageData, Message>()
      {
          @Override
          public String getDataType()
          {
              return dataType;
          }

          @Override
          public Class<? extends Message> getModelClass()
          {
              return Message.class;
          }

          @Override
          public BeanMessage.DBMessageData encode(Message chatMessage) throws JSONException
          {
              JSONObject json = new JSONObject();
              json.put(indexUUID, chatMessage.getUuid());
              json.put(indexTimestamp, chatMessage.getTimestamp());
              json.put(indexSender, IDFactory.makeString(chatMessage.getSender()));
              json.put(indexReceiver, IDFactory.makeString(chatMessage.getReceiver()));
              json.put(indexState, StateFactory.makeString(chatMessage.getState()));
              json.put(indexContentType, Content.getDataType(chatMessage.getContent()));
              json.put(indexContent, Content.makeString(chatMessage.getContent()));

              // The uuid is stored beside the JSON, inside it and also as a separate field of
              // `DBMessageData`.
              return new BeanMessage.DBMessageData(chatMessage.getUuid(), json.toString());
          }

          @Override
          public Message decode(BeanMessage.DBMessageData value) throws JSONException
          {
              // Only `value.content` is parsed; the uuid is taken from the JSON, not from the
              // separate field.
              JSONObject json = new JSONObject(value.content);
              Message msg = new Message();
              msg.setUuid(json.getString(indexUUID));
              msg.setTimestamp(json.getLong(indexTimestamp));
              msg.setSender(IDFactory.makeId(json.getString(indexSender)));
              msg.setReceiver(IDFactory.makeId(json.getString(indexReceiver)));
              msg.setState(StateFactory.makeState(json.getString(indexState)));

              // Records of the legacy type hold their body under "text", which is always read as
              // content type 0.
              if (legacyType.equals(getDataType()))
              {
                  msg.setContent(Content.makeContent(0/*type*/, json.getString(indexText)));
              }
              else
              {
                  int contentType = json.getInt(indexContentType);
                  msg.setContent(Content.makeContent(contentType, json.getString(indexContent)));
              }

              return msg;
          }
      };
  }
}
