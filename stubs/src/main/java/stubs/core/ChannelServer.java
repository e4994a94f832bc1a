package stubs.core;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the channel server: channel members in memory, join (601, reply 801), leave (602,
 * 802) and P2C messages (603, 803) in the layouts of 008's ChannelEvent. A P2C message goes to
 * every member of the channel, the sender included; this device gets it as 761 when the
 * logged-in user is a member. The public static calls play another user.
 */
public final class ChannelServer {
    static final int USER_NOT_IN_CHANNEL = 5101;
    static final int ALREADY_JOINED = 5110;

    /** Members per channel, keyed by "identity/region". */
    private static final Map<String, Set<Long>> MEMBERS = new ConcurrentHashMap<>();

    private ChannelServer() {
    }

    static void register() {
        NativeCore.on(ChannelServer::handle, 601, 602, 603);
    }

    /** Another user joins a channel. */
    public static void join(long uid, String identity, String region) {
        NativeCore.post(() -> members(identity + "/" + region).add(uid));
    }

    /** Another user, a member of the channel, sends a P2C text there. */
    public static void sendP2CText(long from, String identity, String region, String text) {
        NativeCore.post(() -> {
            if (members(identity + "/" + region).contains(from)) {
                deliver(identity, region, from, Server.makeUUID(), Server.getSyncTs(), Server.TEXT,
                        Map.of(), text);
            }
        });
    }

    /** The server drops a logged-out user from every channel. */
    static void leaveAll(long uid) {
        for (Set<Long> members : MEMBERS.values()) {
            members.remove(uid);
        }
    }

    private static void handle(int event, Wire in) {
        long requestId = in.i64();
        String identity = in.s16();
        String region = in.s16();
        long me = Server.me();
        Set<Long> members = members(identity + "/" + region);
        int code;
        if (me < 0) {
            code = Server.NOT_LOGGED_IN;
        } else if (!identity.matches("[-a-zA-Z0-9_]{1,64}") || region.isEmpty()) {
            code = Server.INVALID_PARAMETER;
        } else if (event == 601) {
            code = members.add(me) ? Server.OK : ALREADY_JOINED;
        } else if (event == 602) {
            code = members.remove(me) ? Server.OK : USER_NOT_IN_CHANNEL;
        } else {
            code = members.contains(me) ? Server.OK : USER_NOT_IN_CHANNEL;
        }
        NativeCore.notify(event + 200, new Wire().head(requestId, code,
                code == Server.OK ? "" : "channel request refused"));
        if (event == 603 && code == Server.OK) {
            String uuid = in.s16();
            long ts = in.i64();
            int type = in.i32();
            Map<String, String> extra = in.map();
            deliver(identity, region, me, uuid, ts, type, extra, type == Server.TEXT ? in.s32() : null);
        }
    }

    private static void deliver(String identity, String region, long from, String uuid, long ts,
                                int type, Map<String, String> extra, String text) {
        if (!members(identity + "/" + region).contains(Server.me())) {
            return;
        }
        Wire push = new Wire().s16(identity).s16(region).i64(from).s16(uuid).i64(ts).i32(type)
                .map(extra);
        if (type == Server.TEXT) {
            push.s32(text);
        }
        NativeCore.notify(761, push);
    }

    private static Set<Long> members(String channel) {
        return MEMBERS.computeIfAbsent(channel, k -> ConcurrentHashMap.newKeySet());
    }
}
