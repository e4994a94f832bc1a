/*
 * Decodes a room online-change broadcast into a MemberChangeMsg carrying either joined or left
 * users, never both. The header URI is checked first, and the body is unmarshalled only on a
 * match. Each uid is logged as it is converted to a User.
 */
package com.syroren.im.chatroom._internals.msgparser;

import com.syroren.im.HMR;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im._internals.mq.MQService;
import com.syroren.im.chatroom._internals.packet.Receiver;
import com.syroren.im.chatroom._internals.packet.Uint64;
import com.syroren.im.chatroom._internals.proto.ChatRoomProto;
import com.syroren.im.id.ChatRoom;
import com.syroren.im.id.User;

import java.util.ArrayList;
import java.util.List;

public class MemberChangeMsgParser implements MQService.BCMessageParser {
    private static final String TAG = "MemberChangeMsgParser";

    @Override
    public String serviceName() {
        return "chatroom_online_repair_d";
    }

    @Override
    public String functionName() {
        return "UserOnlineChangeBc";
    }

    @Override
    public HMR.Message parse(byte[] msg) {
        Receiver receiver = new Receiver(msg);
        receiver.parseHeader();
        // Other URIs return null before the body is read.
        if (receiver.getUri().intValue() != 3423949) {
            return null;
        }
        ChatRoomProto.PCS_ChatRoomUserBc body = new ChatRoomProto.PCS_ChatRoomUserBc();
        receiver.unmarshallWrap(body);
        ChatRoom chatRoom = new ChatRoom(body.roomId.longValue());
        // Joins take priority, so leaveUsers is ignored whenever joinUsers is non-empty. For
        // example, a body with 2 joins and 3 leaves yields one message with isJoin true, and the 3
        // leaves are dropped.
        if (body.joinUsers.size() > 0) {
            List<User> joinUsers = new ArrayList<>();
            for (Uint64 uid : body.joinUsers) {
                Log.i(TAG, Trace.once().method("parse").msg("parse and add join use, uid = " + uid));
                joinUsers.add(new User(uid.longValue()));
            }
            return new MemberChangeMsg(chatRoom, joinUsers, true);
        } else if (body.leaveUsers.size() > 0) {
            List<User> leaveUsers = new ArrayList<>();
            for (Uint64 uid : body.leaveUsers) {
                Log.i(TAG, Trace.once().method("parse").msg("parse and add leave use, uid = " + uid));
                leaveUsers.add(new User(uid.longValue()));
            }
            return new MemberChangeMsg(chatRoom, leaveUsers, false);
        }
        // Both lists empty also gives null, the same result as a wrong URI.
        return null;
    }

    /**
     * Non-static inner class holding a reference to its parser. isJoin is true for joins and false
     * for leaves, and the constructor is package-private.
     */
    public class MemberChangeMsg implements HMR.Message {
        public ChatRoom chatRoom;
        public List<User> users;
        public Boolean isJoin;

        MemberChangeMsg(ChatRoom chatRoom, List<User> users, Boolean isJoin) {
            this.chatRoom = chatRoom;
            this.users = users;
            this.isJoin = isJoin;
        }
    }
}
