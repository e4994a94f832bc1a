/*
 * Serialises chat-room requests into byte arrays that HummerEvent.EventBase builds from pushed
 * fields; each class sets an event code from the table below and pushes its fields in wire order
 * before calling super.marshall(). EventRoom writes the shared header of request id and room id,
 * then calls the pushFields hook, which subclasses override to append their own fields.
 * EventUser's subclasses call super.pushFields first, so the uid always precedes the text or map
 * that follows it. EventSetRegion and EventCreateRoom extend EventBase directly, since neither
 * names an existing room. Push order is the layout itself: reordering a push changes the bytes the
 * native side reads.
 */
package com.syroren.im.chatroom._internals.helper;

import com.syroren.im._internals.bridge.helper.HummerEvent;
import com.syroren.im.chatroom.ChatRoomInfo;
import com.syroren.im.model.id.ChatRoom;
import com.syroren.im.model.id.User;

import java.util.Map;
import java.util.Set;

/**
 * Chat-room request events. Layouts (notation of Marshallable): R = i64 reqId, u32 roomId (written
 * with pushInt((int) id)); keys = i32 n, n x s16; users = i32 n, n x i64 uid. Options that the
 * calls take are not sent.
 */
public class ChatRoomEvent {
    /**
     * Codes run from 1001 to 1036 without gaps; ChatRoomNative picks one per call, and several
     * codes share one event class whose layout is decided by the class, not by the code.
     */
    static final int SET_REGION = 1001;                   // s16 region
    static final int CREATE_ROOM = 1002;                  // i64 reqId, s16 name, s16 description, s16 bulletin, s16 appExtra
    static final int DISMISS_ROOM = 1003;                 // R
    static final int JOIN_ROOM = 1004;                    // R, map<S,S> joinProps
    static final int EXIT_ROOM = 1005;                    // R
    static final int KICK = 1006;                         // R, i64 uid, map<S,S> (keys "Time", "Reason")
    static final int KICK_USER = 1007;                    // R, i64 uid, map<S,S> extra
    static final int SET_USER_ROLE = 1008;                // R, i64 uid, s16 role
    static final int DELETE_USER_ROLE = 1009;             // R, i64 uid
    static final int FETCH_USER_ROLE = 1010;              // R, i64 uid
    static final int FETCH_ROOM_USERS_BY_ROLE = 1011;     // R, s16 role (empty: every role)
    static final int ADD_ROLE = 1012;                     // R, i64 uid, s16 role
    static final int REMOVE_ROLE = 1013;                  // R, i64 uid, s16 role
    static final int FETCH_MEMBERS = 1014;                // R, i32 num, i32 offset
    static final int FETCH_ROLE_MEMBERS = 1015;           // R, bool online
    static final int FETCH_MEMBER_COUNT = 1016;           // R
    static final int FETCH_BASIC_INFO = 1017;             // R
    static final int FETCH_ROOM_BASIC_ATTRIBUTES = 1018;  // R, keys (none: all)
    static final int CHANGE_BASIC_INFO = 1019;            // R, map<S,S> (keys Name, Description, Bulletin, AppExtra)
    static final int UPDATE_ROOM_BASIC_ATTRIBUTES = 1020; // R, map<S,S>
    static final int FETCH_ROOM_EXTRA_ATTRIBUTES = 1021;  // R, keys (none: all)
    static final int SET_ROOM_EXTRA_ATTRIBUTES = 1022;    // R, map<S,S>
    static final int UPDATE_ROOM_EXTRA_ATTRIBUTES = 1023; // R, map<S,S>
    static final int DELETE_ROOM_EXTRA_ATTRIBUTES = 1024; // R, keys
    static final int CLEAR_ROOM_EXTRA_ATTRIBUTES = 1025;  // R
    static final int MUTE_MEMBER = 1026;                  // R, i64 uid, s16 reason
    static final int UNMUTE_MEMBER = 1027;                // R, i64 uid, s16 reason
    static final int FETCH_MUTED_USERS = 1028;            // R
    static final int IS_MUTED = 1029;                     // R, i64 uid
    static final int FETCH_ONLINE_USER_INFO_LIST = 1030;  // R
    static final int BATCH_FETCH_USER_INFOS = 1031;       // R, users
    static final int FETCH_USER_INFO = 1032;              // R, i64 uid
    static final int SET_USER_INFO = 1033;                // R, map<S,S>
    static final int DELETE_USER_INFO_BY_KEYS = 1034;     // R, keys
    static final int ADD_OR_UPDATE_USER_INFO = 1035;      // R, map<S,S>
    static final int FETCH_HISTORY_MESSAGES = 1036;       // R, i64 anchorTs, i32 limit

    /**
     * Carries only the region string, with neither a request id nor a room id.
     */
    public static class EventSetRegion extends HummerEvent.EventBase {
        private final String region;

        public EventSetRegion(String region) {
            // event is inherited from EventBase and set in the constructor so it is in place
            // before marshall runs.
            event = SET_REGION;
            this.region = region;
        }

        @Override
        public byte[] marshall() {
            // Fields are pushed first; super.marshall() then returns the bytes built from
            // everything pushed so far.
            pushString16(region);
            return super.marshall();
        }
    }

    /**
     * Creating a room cannot name a room id yet, so this event skips EventRoom's header and writes
     * its own request id.
     */
    public static class EventCreateRoom extends HummerEvent.EventBase {
        private final long requestId;
        private final ChatRoomInfo info;

        public EventCreateRoom(long requestId, ChatRoomInfo info) {
            event = CREATE_ROOM;
            this.requestId = requestId;
            this.info = info;
        }

        @Override
        public byte[] marshall() {
            // The order here must match the CREATE_ROOM layout: id, then name, description,
            // bulletin and appExtra; a null info would throw at the first getter.
            pushInt64(requestId);
            pushString16(info.getName());
            pushString16(info.getDescription());
            pushString16(info.getBulletin());
            pushString16(info.getAppExtra());
            return super.marshall();
        }
    }

    /**
     * R; subclasses push their fields after it in pushFields.
     */
    public static class EventRoom extends HummerEvent.EventBase {
        /**
         * Echoed in the reply, so the caller can match the answer to this request.
         */
        private final long requestId;
        private final ChatRoom chatRoom;

        /**
         * The code is a parameter, so this one class serves every request that sends only R, such
         * as DISMISS_ROOM, EXIT_ROOM and FETCH_MEMBER_COUNT.
         */
        public EventRoom(int event, long requestId, ChatRoom chatRoom) {
            this.event = event;
            this.requestId = requestId;
            this.chatRoom = chatRoom;
        }

        /**
         * Empty by default: a plain EventRoom marshals to the header alone.
         */
        protected void pushFields() {
        }

        @Override
        public byte[] marshall() {
            pushInt64(requestId);
            // The cast keeps only the low 32 bits of the id, so 4294967297 (2^32 + 1) is written
            // as 1; ids above Integer.MAX_VALUE but below 2^32 are written as negative ints with
            // the same bits.
            pushInt((int) chatRoom.getId());
            // Called after the header so every subclass field lands after the request and room
            // ids.
            pushFields();
            return super.marshall();
        }
    }

    public static class EventUser extends EventRoom {
        private final User user;

        public EventUser(int event, long requestId, ChatRoom chatRoom, User user) {
            super(event, requestId, chatRoom);
            this.user = user;
        }

        @Override
        protected void pushFields() {
            // The uid goes out as a full 64-bit value, unlike the room id.
            pushInt64(user.getId());
        }
    }

    public static class EventUserText extends EventUser {
        private final String text;

        public EventUserText(int event, long requestId, ChatRoom chatRoom, User user, String text) {
            super(event, requestId, chatRoom, user);
            this.text = text;
        }

        @Override
        protected void pushFields() {
            // super first keeps the layout R, uid, text; calling it after pushString16 would swap
            // the two fields.
            super.pushFields();
            pushString16(text);
        }
    }

    public static class EventUserMap extends EventUser {
        private final Map<String, String> map;

        public EventUserMap(int event, long requestId, ChatRoom chatRoom, User user, Map<String, String> map) {
            super(event, requestId, chatRoom, user);
            this.map = map;
        }

        @Override
        protected void pushFields() {
            // As in EventUserText, the uid is pushed before the map.
            super.pushFields();
            // For KICK the keys arrive already converted to enum names by ChatRoomNative.byName.
            pushMap(map, String.class);
        }
    }

    /**
     * Text directly after R with no user, used for FETCH_ROOM_USERS_BY_ROLE.
     */
    public static class EventText extends EventRoom {
        private final String text;

        public EventText(int event, long requestId, ChatRoom chatRoom, String text) {
            super(event, requestId, chatRoom);
            this.text = text;
        }

        @Override
        protected void pushFields() {
            // Does not call super.pushFields, which is empty in EventRoom anyway.
            pushString16(text);
        }
    }

    public static class EventMap extends EventRoom {
        private final Map<String, String> map;

        public EventMap(int event, long requestId, ChatRoom chatRoom, Map<String, String> map) {
            super(event, requestId, chatRoom);
            this.map = map;
        }

        @Override
        protected void pushFields() {
            // Map directly after R, with no user; shared by the join, attribute and user-info
            // requests.
            pushMap(map, String.class);
        }
    }

    public static class EventKeys extends EventRoom {
        private final Set<String> keys;

        public EventKeys(int event, long requestId, ChatRoom chatRoom, Set<String> keys) {
            super(event, requestId, chatRoom);
            this.keys = keys;
        }

        @Override
        protected void pushFields() {
            // A null set is written as count 0, the same bytes as an empty set; e.g. {"a","b"}
            // writes 2, then both keys.
            pushInt(keys == null ? 0 : keys.size());
            if (keys != null) {
                for (String key : keys) {
                    // Keys follow the set's iteration order, which a HashSet does not fix.
                    pushString16(key);
                }
            }
        }
    }

    public static class EventUsers extends EventRoom {
        private final Set<User> users;

        public EventUsers(int event, long requestId, ChatRoom chatRoom, Set<User> users) {
            super(event, requestId, chatRoom);
            this.users = users;
        }

        @Override
        protected void pushFields() {
            // Unlike EventKeys there is no null check, so users must be non-null or marshall
            // throws.
            pushInt(users.size());
            for (User user : users) {
                // Only the id of each user is sent.
                pushInt64(user.getId());
            }
        }
    }

    public static class EventFetchMembers extends EventRoom {
        private final int num;
        private final int offset;

        public EventFetchMembers(long requestId, ChatRoom chatRoom, int num, int offset) {
            super(FETCH_MEMBERS, requestId, chatRoom);
            this.num = num;
            this.offset = offset;
        }

        @Override
        protected void pushFields() {
            // num is written before offset; swapping them would change the layout.
            pushInt(num);
            pushInt(offset);
        }
    }

    public static class EventFetchRoleMembers extends EventRoom {
        private final boolean online;

        public EventFetchRoleMembers(long requestId, ChatRoom chatRoom, boolean online) {
            super(FETCH_ROLE_MEMBERS, requestId, chatRoom);
            this.online = online;
        }

        @Override
        protected void pushFields() {
            // The single flag follows the header.
            pushBool(online);
        }
    }

    public static class EventFetchHistoryMessages extends EventRoom {
        private final long anchorTs;
        private final int limit;

        public EventFetchHistoryMessages(long requestId, ChatRoom chatRoom, long anchorTs, int limit) {
            super(FETCH_HISTORY_MESSAGES, requestId, chatRoom);
            this.anchorTs = anchorTs;
            this.limit = limit;
        }

        @Override
        protected void pushFields() {
            // The anchor timestamp is written as i64 before the i32 limit.
            pushInt64(anchorTs);
            pushInt(limit);
        }
    }
}
