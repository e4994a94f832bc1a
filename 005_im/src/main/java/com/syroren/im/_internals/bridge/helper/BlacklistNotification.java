/*
 * Turns native blacklist payloads into plain callback objects. Each NotifyBase subclass first lets
 * super.unmarshall take the bytes, then pops fields in wire order and passes the built object to
 * setNotification. Replies to the 901 and 902 requests carry request id, code and desc through
 * BaseCallback, so callers can match them to their request. Notices 961-964 carry only a user.
 */
package com.syroren.im._internals.bridge.helper;

import com.syroren.im.model.id.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Decoders of the blacklist notifications. Each pops its fields in the order the native side
 * wrote them.
 */
public class BlacklistNotification {

    // 901: i64 reqId, i32 code, s16 desc, i32 n, n x i64 uid
    public static class CallbackOnListBlacklist extends HummerNotification.NotifyBase<OnListBlacklist> {
        @Override
        public void unmarshall(byte[] msg) {
            // This must run before any pop, because the pops read from the payload it receives.
            super.unmarshall(msg);
            long requestId = popInt64();
            int code = popInt();
            String desc = popString16UTF8();
            int count = popInt();
            // The count sizes the list up front. A count of 0 gives an empty list. A count of 2
            // reads two 8-byte ids, so 16 bytes follow the count. A negative count makes the
            // ArrayList constructor throw IllegalArgumentException.
            List<User> users = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                users.add(new User(popInt64()));
            }
            setNotification(new OnListBlacklist(requestId, code, desc, users));
        }
    }

    public static class OnListBlacklist extends HummerNotification.BaseCallback {
        private final List<User> users;

        public OnListBlacklist(long requestId, int code, String desc, List<User> users) {
            super(requestId, code, desc);
            this.users = users;
        }

        public List<User> getUsers() {
            return users;
        }
    }

    // 902: i64 reqId, i32 code, s16 desc, bool blocked
    public static class CallbackOnIsUserBlocked extends HummerNotification.NotifyBase<OnIsUserBlocked> {
        @Override
        public void unmarshall(byte[] msg) {
            super.unmarshall(msg);
            long requestId = popInt64();
            int code = popInt();
            String desc = popString16UTF8();
            // popBool reads one byte, and any nonzero value means blocked.
            boolean blocked = popBool();
            setNotification(new OnIsUserBlocked(requestId, code, desc, blocked));
        }
    }

    public static class OnIsUserBlocked extends HummerNotification.BaseCallback {
        /**
         * The value is boxed, but this decoder always fills it from a primitive, so it is never
         * null when it comes from the wire.
         */
        private final Boolean isBlock;

        public OnIsUserBlocked(long requestId, int code, String desc, Boolean isBlock) {
            super(requestId, code, desc);
            this.isBlock = isBlock;
        }

        public Boolean getIsBlock() {
            return isBlock;
        }
    }

    // 961, 962, 963, 964: i64 uid
    public static class NotifyOnBlockUser extends HummerNotification.NotifyBase<OnBlockUser> {
        @Override
        public void unmarshall(byte[] msg) {
            super.unmarshall(msg);
            // The payload is one 8-byte uid and nothing else, so no code or desc is read.
            setNotification(new OnBlockUser(new User(popInt64())));
        }
    }

    /**
     * This holds no request id, code or desc, and nothing here records which of 961-964 produced
     * it. The handler that receives it decides what it means.
     */
    public static class OnBlockUser {
        private final User user;

        public OnBlockUser(User user) {
            this.user = user;
        }

        public User getUser() {
            return user;
        }
    }
}
