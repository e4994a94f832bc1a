/*
 * Turns a text-chat broadcast packet into an archived ChatMessage for a chat room. It reads the
 * header first and unmarshalls the body only when the URI matches.
 */
package com.syroren.im.chatroom._internals.msgparser;

import com.syroren.im.HMR;
import com.syroren.im._internals.mq.MQService;
import com.syroren.im.chatroom._internals.packet.Receiver;
import com.syroren.im.chatroom._internals.proto.ChatRoomProto;
import com.syroren.im.id.ChatRoom;
import com.syroren.im.id.User;
import com.syroren.im.services.chat.ChatMessage;
import com.syroren.im.services.chat.ChatMessageStates;
import com.syroren.im.services.chat.contents.Text;

public class ChatRoomTextChatMsgParser implements MQService.BCMessageParser {
    @Override
    public String serviceName() {
        return "chatroom_textchat";
    }

    @Override
    public String functionName() {
        return "TextChatBc";
    }

    @Override
    public HMR.Message parse(byte[] msg) {
        Receiver receiver = new Receiver(msg);
        receiver.parseHeader();
        // A mismatched URI returns null before the body is read.
        if (receiver.getUri().intValue() != 773837) {
            return null;
        }
        ChatRoomProto.PCS_TextChatBc rsp = new ChatRoomProto.PCS_TextChatBc();
        receiver.unmarshallWrap(rsp);
        ChatRoom scope = new ChatRoom(rsp.roomId.longValue());
        Text content = new Text(rsp.chat);
        ChatMessage message = new ChatMessage(scope, content);
        // Every parsed message gets the Archived state, and its uuid and app extra come from the
        // chatProps entries "uuid" and "extra".
        message.setState(new ChatMessageStates.Archived());
        message.setSender(new User(rsp.uid.longValue()));
        message.setUuid(rsp.chatProps.get("uuid"));
        message.setAppExtra(rsp.chatProps.get("extra"));
        // The timestamp is the local clock at parse time, not a value carried in the packet, so
        // the same message parsed at different moments gets different timestamps.
        message.setTimestamp(System.currentTimeMillis());
        return message;
    }
}
