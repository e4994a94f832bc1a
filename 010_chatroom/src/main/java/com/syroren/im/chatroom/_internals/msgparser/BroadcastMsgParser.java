/*
 * Decodes a raw broadcast packet into a NotificationMessage addressed to a whole room. The header
 * is parsed first so the URI can be checked, and the body is unmarshalled only when it matches.
 * The body's uid becomes the sender User, and its room id becomes a ScopeAll.
 */
package com.syroren.im.chatroom._internals.msgparser;

import com.syroren.im.HMR;
import com.syroren.im._internals.mq.MQService;
import com.syroren.im.chatroom._internals.packet.Receiver;
import com.syroren.im.chatroom._internals.proto.ChatRoomProto;
import com.syroren.im.id.ScopeAll;
import com.syroren.im.id.User;
import com.syroren.im.services.notification.NotificationMessage;

public class BroadcastMsgParser implements MQService.BCMessageParser {
    @Override
    public String serviceName() {
        return "chatroom_auther";
    }

    @Override
    public String functionName() {
        return "SendBroadcastBc";
    }

    @Override
    public HMR.Message parse(byte[] msg) {
        Receiver receiver = new Receiver(msg);
        receiver.parseHeader();
        // Any other URI yields null and the body is never read.
        if (receiver.getUri().intValue() != 271565) {
            return null;
        }
        ChatRoomProto.PCS_SendBroadcastBc body = new ChatRoomProto.PCS_SendBroadcastBc();
        receiver.unmarshallWrap(body);
        User sender = new User(body.uid.longValue());
        ScopeAll scopeAll = new ScopeAll(body.roomId.longValue());
        return new NotificationMessage(sender, scopeAll, body.content);
    }
}
