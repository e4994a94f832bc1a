/*
 * Builds blacklist requests for the native core and hands each to HummerNative.sdkProcess,
 * returning that call's long result unchanged. Each public method pairs a fixed event code with
 * the caller's request id and an optional user in an EventBlacklist. When the native side marshals
 * that event, it writes the request id and, only when a user is present, the user's id.
 */
package com.syroren.im._internals.bridge.helper;

import com.syroren.im.model.id.User;

/**
 * Static entry points that send blacklist requests to the native layer. Replies come back as
 * notifications 901-904 carrying the same request id.
 */
public class BlacklistNative {
    /**
     * These codes are stored in the event field and then read back through event(). The reply
     * notification with the same number carries the same request id, so callers can match the
     * reply to this request.
     */
    private static final int EVENT_LIST_BLACKLIST = 901;
    private static final int EVENT_IS_BLOCKED = 902;
    private static final int EVENT_BLOCK = 903;
    private static final int EVENT_UNBLOCK = 904;

    public static long listBlacklist(long requestId) {
        // A null user makes marshall write only the request id, which matches the 901 layout.
        return HummerNative.sdkProcess(new EventBlacklist(EVENT_LIST_BLACKLIST, requestId, null));
    }

    public static long isBlocked(long requestId, User user) {
        return HummerNative.sdkProcess(new EventBlacklist(EVENT_IS_BLOCKED, requestId, user));
    }

    public static long block(long requestId, User user) {
        return HummerNative.sdkProcess(new EventBlacklist(EVENT_BLOCK, requestId, user));
    }

    public static long unblock(long requestId, User user) {
        return HummerNative.sdkProcess(new EventBlacklist(EVENT_UNBLOCK, requestId, user));
    }

    // 901: i64 reqId; 902, 903, 904: i64 reqId, i64 uid
    private static class EventBlacklist extends HummerEvent.EventBase {
        private final long requestId;
        private final User user;

        /**
         * A null user passed to isBlocked, block or unblock also yields the shorter one-field
         * payload.
         */
        EventBlacklist(int event, long requestId, User user) {
            this.event = event;
            this.requestId = requestId;
            this.user = user;
        }

        @Override
        public byte[] marshall() {
            pushInt64(requestId);
            // The 902-904 layouts need the extra uid. Leaving out the null check would make
            // listBlacklist throw when it calls getId on a null user.
            if (user != null) {
                pushInt64(user.getId());
            }
            // The bytes come from the buffer set by HPmarshall, so marshall is meant to run
            // through HPmarshall.
            return super.marshall();
        }
    }
}
