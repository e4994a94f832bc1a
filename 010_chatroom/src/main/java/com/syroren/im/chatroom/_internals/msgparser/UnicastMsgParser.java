/*
 * Decodes a unicast packet into a NotificationMessage whose scope is a ScopeSignal built from the
 * room id, with the uid as sender. The header is parsed first so the URI can be checked before the
 * body is unmarshalled.
 */
package com.syroren.im.chatroom._internals.msgparser;

import com.syroren.im.HMR;
import com.syroren.im._internals.mq.MQService;
import com.syroren.im.chatroom._internals.packet.Receiver;
import com.syroren.im.chatroom._internals.proto.ChatRoomProto;
import com.syroren.im.id.ScopeSignal;
import com.syroren.im.id.User;
import com.syroren.im.services.notification.NotificationMessage;

public class UnicastMsgParser implements MQService.BCMessageParser {
    @Override
    public String serviceName() {
        return "chatroom_auther";
    }

    @Override
    public String functionName() {
        return "SendUnicastUc";
    }

    @Override
    public HMR.Message parse(byte[] msg) {
        Receiver receiver = new Receiver(msg);
        receiver.parseHeader();
        // Any other URI returns null and the body stays unread.
        if (receiver.getUri().intValue() != 526029) {
            return null;
        }
        ChatRoomProto.PCS_SendUnicastUc rsp = new ChatRoomProto.PCS_SendUnicastUc();
        receiver.unmarshallWrap(rsp);
        User sender = new User(rsp.uid.longValue());
        ScopeSignal scopeAll = new ScopeSignal(rsp.roomId.longValue());
        return new NotificationMessage(sender, scopeAll, rsp.content);
    }
}
