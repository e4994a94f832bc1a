package stubs.core;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the chat server: messages to users, groups and app sessions (event 15 of the SDK's
 * HummerEvent, EventSendMessageWithOptions). The sender is told each state of its message by 307
 * (block M + i64 reqId): Init, for media Preparing with 308 progress, Delivering, then Archived,
 * or Failed with the error (not logged in, bad receiver, blocked by the receiver). A message to the
 * logged-in user comes back as received (309). Group and app-session messages are only archived.
 * The public static call plays another user.
 */
public final class ChatServer {
    private static final int INIT = 0;
    private static final int PREPARING = 1;
    private static final int DELIVERING = 2;
    private static final int ARCHIVED = 3;
    private static final int FAILED = 4;

    private ChatServer() {
    }

    static void register() {
        NativeCore.on((event, in) -> send(in), 15);
    }

    /** Another user sends a text to the logged-in user, a group or an app session: received here (309). */
    public static void sendText(long from, String to, String text) {
        NativeCore.post(() -> {
            long me = Server.me();
            if (me >= 0 && (to.equals("user_" + me) || to.matches("group_\\d+|app_\\d+_.+"))) {
                byte[] m = new Wire().s16(Server.makeUUID()).i64(Server.getSyncTs()).s16("user_" + from).s16(to)
                        .s16("").map(null).i32(0).s32(text).bool(true).bool(true).bool(true).bool(true)
                        .s32(null).s32(null).s32(null).b32(null).bytes();
                NativeCore.notify(309, message(ARCHIVED, 0, "", m));
            }
        });
    }

    private static void send(Wire in) {
        long requestId = in.i64();
        // Block M items 2-5 follow in the event's own framing; they are read and echoed as they are.
        String uuid = in.s16();
        long ts = in.i64();
        String from = in.s16();
        String to = in.s16();
        Wire body = new Wire().s16(uuid).i64(ts).s16(from).s16(to).s16(in.s16()).map(in.map());
        int type = in.i32();
        body.i32(type);
        if (type == 0) {
            body.s32(in.s32());
        } else if (type == 1) {
            body.s16(in.s16()).s16(in.s16()).i32(in.i32()).i32(in.i32());
        } else if (type == 3) {
            body.s16(in.s16()).i32(in.i32());
        } else if (type == 4) {
            body.s16(in.s16()).i32(in.i32()).i32(in.i32()).i32(in.i32()).i32(in.i32())
                    .s16(in.s16()).s16(in.s16()).i32(in.i32()).i32(in.i32());
        } else if (type == 5 || type >= 10000) {
            body.b32(in.b32());
        }
        body.bool(in.bool()).bool(in.bool()).bool(in.bool()).bool(in.bool())
                .s32(in.s32()).s32(in.s32()).s32(in.s32()).b32(in.b32());
        byte[] m = body.bytes();

        long me = Server.me();
        long receiver = to.matches("user_\\d+") ? Long.parseLong(to.substring(5)) : -1;
        int code = me < 0 ? Server.NOT_LOGGED_IN
                : receiver < 0 && !to.matches("group_\\d+|app_\\d+_.+") ? Server.INVALID_PARAMETER
                : receiver >= 0 && BlacklistServer.blocks(receiver, me) ? BlacklistServer.BLACK_LISTED
                : Server.OK;
        NativeCore.notify(307, message(INIT, 0, "", m, requestId));
        if (code != Server.OK) {
            NativeCore.notify(307, message(FAILED, code, "send refused", m, requestId));
            return;
        }
        if (type == 1 || type == 3 || type == 4) {
            // The media's upload is played as the message's bytes, sent in two halves.
            NativeCore.notify(307, message(PREPARING, 0, "", m, requestId));
            NativeCore.notify(308, message(PREPARING, 0, "", m, requestId, m.length, m.length / 2));
            NativeCore.notify(308, message(PREPARING, 0, "", m, requestId, m.length, m.length));
        }
        NativeCore.notify(307, message(DELIVERING, 0, "", m, requestId));
        NativeCore.notify(307, message(ARCHIVED, 0, "", m, requestId));
        if (receiver == me) {
            NativeCore.notify(309, message(ARCHIVED, 0, "", m));
        }
    }

    /** Block M with the given state, then the trailing i64 fields. */
    private static Wire message(int state, int code, String desc, byte[] m, long... tail) {
        Wire trailer = new Wire();
        for (long v : tail) {
            trailer.i64(v);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new Wire().i32(state).i32(code).s16(desc).map(null).bytes());
        out.writeBytes(m);
        out.writeBytes(trailer.bytes());
        return new Wire() {
            @Override
            public byte[] bytes() {
                return out.toByteArray();
            }
        };
    }
}
