/*
 * Decodes a kick-off broadcast into a KickOffMembersMsg naming the room, the admin, the kicked
 * users and the reason. parse checks the header URI before unmarshalling the body, then converts
 * each 64-bit uid into a User.
 */
package com.syroren.im.chatroom._internals.msgparser;

import com.syroren.im.HMR;
import com.syroren.im._internals.mq.MQService;
import com.syroren.im.chatroom._internals.packet.Receiver;
import com.syroren.im.chatroom._internals.packet.Uint64;
import com.syroren.im.chatroom._internals.proto.ChatRoomProto;
import com.syroren.im.id.ChatRoom;
import com.syroren.im.id.User;

import java.util.ArrayList;
import java.util.List;

public class KickOffMembersMsgParser implements MQService.BCMessageParser {

    @Override
    public String serviceName() {
        return "chatroom_auther";
    }

    @Override
    public String functionName() {
        return "KickOffUserBc";
    }

    @Override
    public HMR.Message parse(byte[] msg) {
        Receiver receiver = new Receiver(msg);
        receiver.parseHeader();

        // Other URIs return null without touching the body.
        if (receiver.getUri().intValue() != 271053) {
            return null;
        }

        ChatRoomProto.PCS_KickOffUserBc body = new ChatRoomProto.PCS_KickOffUserBc();
        receiver.unmarshallWrap(body);
        ChatRoom chatRoom = new ChatRoom(body.topsid.longValue());
        User admin = new User(body.admin.longValue());
        List<User> kickedUsers = new ArrayList<>();
        // Users keep the order of body.tuids, and duplicates are not removed. An empty list still
        // produces a message.
        for (Uint64 uid : body.tuids) {
            kickedUsers.add(new User(uid.longValue()));
        }

        return new KickOffMembersMsg(chatRoom, kickedUsers, admin, body.mReason);
    }

    /**
     * Non-static inner class, so each instance keeps a reference to the parser that built it. Its
     * fields are public and mutable, and kickedUsers is the same list that parse filled.
     */
    public class KickOffMembersMsg implements HMR.Message {
        public ChatRoom chatRoom;
        public List<User> kickedUsers;
        public User admin;
        public String reason;

        public KickOffMembersMsg(ChatRoom chatRoom, List<User> kickedUsers, User admin, String reason) {
            this.chatRoom = chatRoom;
            this.kickedUsers = kickedUsers;
            this.admin = admin;
            this.reason = reason;
        }
    }
}
