package stubs.core;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the blacklist server: each user's blacklist, kept in memory. Events 901-904 of the
 * SDK's BlacklistNative are answered with replies 901-904 and, for a change the logged-in user
 * made, pushes 961/962. The public calls play another user blocking or unblocking someone (963/964
 * when that is the logged-in user). All state is touched on the core's worker thread only.
 */
public final class BlacklistServer {
    static final int BLACK_LISTED = 3001;
    static final int OPERATED_BY_MYSELF_DENY = 3011;

    private static final Map<Long, Set<Long>> LISTS = new HashMap<>();

    private BlacklistServer() {
    }

    static void register() {
        NativeCore.on(BlacklistServer::handle, 901, 902, 903, 904);
    }

    /** Whether the owner's blacklist holds the user (read by the chat server). */
    static boolean blocks(long owner, long uid) {
        return list(owner).contains(uid);
    }

    /** Another user blocks the given user. */
    public static void block(long by, long uid) {
        NativeCore.post(() -> change(by, uid, true, 963));
    }

    /** Another user unblocks the given user. */
    public static void unblock(long by, long uid) {
        NativeCore.post(() -> change(by, uid, false, 964));
    }

    private static void handle(int event, Wire in) {
        long requestId = in.i64();
        long uid = event == 901 ? -1 : in.i64();
        long me = Server.me();
        int code = me < 0 ? Server.NOT_LOGGED_IN
                : event >= 903 && uid == me ? OPERATED_BY_MYSELF_DENY : Server.OK;
        Wire reply = new Wire().head(requestId, code, code == Server.OK ? "" : "refused");
        if (event == 901) {
            Set<Long> users = code == Server.OK ? list(me) : Set.of();
            reply.i32(users.size());
            users.forEach(reply::i64);
        } else if (event == 902) {
            reply.bool(code == Server.OK && blocks(me, uid));
        }
        NativeCore.notify(event, reply);
        if (code == Server.OK && event >= 903) {
            change(me, uid, event == 903, event == 903 ? 961 : 962);
        }
    }

    /** Changes the owner's list and pushes the change when it concerns the logged-in user. */
    private static void change(long owner, long uid, boolean block, int push) {
        boolean changed = block ? list(owner).add(uid) : list(owner).remove(uid);
        long me = Server.me();
        if (changed && me >= 0 && (push < 963 ? owner : uid) == me) {
            NativeCore.notify(push, new Wire().i64(push < 963 ? uid : owner));
        }
    }

    private static Set<Long> list(long owner) {
        return LISTS.computeIfAbsent(owner, k -> new LinkedHashSet<>());
    }
}
