package stubs.core;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the core's own side and its server: the init handle, login and logout, tokens,
 * connection state, logging, P2P text and online status. Events arrive in the layouts of the
 * SDK's HummerEvent classes; replies use the layouts HummerEngine and HummerNotification read.
 * The public static calls play what the server or another user does by itself.
 */
public final class Server {
    static final int OK = 0;
    static final int NOT_LOGGED_IN = 1009;
    static final int INVALID_PARAMETER = 2001;
    static final int INVALID_TOKEN = 2002;
    static final int EXPIRED_TOKEN = 2003;
    static final int TEXT = 1;

    private static final int DISCONNECTED = 1;
    private static final int CONNECTING = 2;
    private static final int CONNECTED = 4;

    private static volatile long me = -1;
    private static volatile int connection = 0;
    private static volatile boolean logCallback;
    private static volatile int logLevel;
    private static volatile byte[] token;
    private static volatile byte[] expired;
    private static volatile String fetchStrategy;

    private Server() {
    }

    static void register() {
        NativeCore.on((event, in) -> login(in), 2);
        NativeCore.on((event, in) -> logout(in.i64()), 3);
        NativeCore.on(Server::refreshToken, 4, 202, 205);
        NativeCore.on((event, in) -> logText(in), 5);
        NativeCore.on((event, in) -> logLevel = in.i32(), 7);
        NativeCore.on((event, in) -> logCallback = in.bool(), 111);
        NativeCore.on((event, in) -> fetchStrategy = in.s16(), 10);
        // Accepted with no reply: 6 log file path, 8 console, 9 log upload, 11 reports, 110 debug mode.
        NativeCore.on((event, in) -> sendP2P(in), 12);
        NativeCore.on((event, in) -> fetchOnlineStatus(in), 13);
    }

    public static long init(byte[] payload) {
        long appId = new Wire(payload).i64();
        connection = DISCONNECTED;
        return appId;
    }

    public static String getVersion() {
        return "stub-core-1.0";
    }

    public static String makeUUID() {
        return UUID.randomUUID().toString();
    }

    public static long getSyncTs() {
        return System.currentTimeMillis();
    }

    public static int getState(long requestId) {
        return connection;
    }

    /** Builds the SDK's TextMessageImpl, found by name as native code finds it. */
    public static Object createTextMessage(String text) {
        try {
            Class<?> cls = Class.forName("com.syroren.im._internals.message.TextMessageImpl", true,
                    Server.class.getClassLoader());
            Constructor<?> ctor = cls.getConstructor(String.class, long.class, String.class);
            return ctor.newInstance(makeUUID(), getSyncTs(), text);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The uid logged in on this device, or -1. */
    public static long me() {
        return me;
    }

    /** The server drops the session of the logged-in user, as when another device logs in. */
    public static void kick(int code, String desc) {
        NativeCore.post(() -> {
            if (me < 0) {
                return;
            }
            endSession(desc);
            NativeCore.notify(101, new Wire().i32(code).s16(desc));
        });
    }

    /** The server finds the current token of the logged-in user expired. */
    public static void expireToken() {
        NativeCore.post(() -> {
            if (me < 0) {
                return;
            }
            expired = token;
            token = null;
            NativeCore.notify(102, new Wire().i32(EXPIRED_TOKEN).s16("token expired"));
        });
    }

    /** The server warns the logged-in user that the current token expires soon. */
    public static void warnTokenExpiry() {
        NativeCore.post(() -> {
            if (me >= 0) {
                NativeCore.notify(107, new Wire());
            }
        });
    }

    /** The token the server holds for the logged-in user, or null. */
    public static byte[] token() {
        return token;
    }

    /** The fetch strategy last set by the SDK, or null. */
    public static String fetchStrategy() {
        return fetchStrategy;
    }

    /** Another user sends a P2P text to the given user. */
    public static void sendP2PText(long from, long to, String text) {
        NativeCore.post(() -> deliverP2P(from, to, makeUUID(), getSyncTs(), TEXT, Map.of(), text));
    }

    private static void login(Wire in) {
        long requestId = in.i64();
        long uid = in.i64();
        in.s16();
        byte[] bytes = in.b32();
        int code = uid < 0 ? INVALID_PARAMETER : bytes.length == 0 ? INVALID_TOKEN : OK;
        if (code == OK) {
            me = uid;
            token = bytes;
            setConnection(CONNECTING, "login");
            setConnection(CONNECTED, "login");
        }
        NativeCore.notify(103, new Wire().i64(requestId).i64(uid).i32(code).s16(code == OK ? "" : "login refused"));
    }

    private static void logout(long requestId) {
        int code = me < 0 ? NOT_LOGGED_IN : OK;
        if (code == OK) {
            endSession("logout");
        }
        NativeCore.notify(105, new Wire().head(requestId, code, code == OK ? "" : "not logged in"));
    }

    private static void refreshToken(int event, Wire in) {
        long requestId = in.i64();
        byte[] bytes = in.b32();
        int code = me < 0 ? NOT_LOGGED_IN : bytes.length == 0 || Arrays.equals(bytes, expired) ? INVALID_TOKEN : OK;
        if (code == OK) {
            token = bytes;
        }
        NativeCore.notify(event == 4 ? 104 : 106, new Wire().head(requestId, code, code == OK ? "" : "refresh refused"));
    }

    private static void logText(Wire in) {
        int level = in.i32();
        in.i32();
        in.s16();
        in.s16();
        String text = in.s32();
        if (logCallback && level >= logLevel) {
            NativeCore.notify(108, new Wire().i32(level).s16(text));
        }
    }

    private static void sendP2P(Wire in) {
        long requestId = in.i64();
        long receiver = in.i64();
        String uuid = in.s16();
        long ts = in.i64();
        int type = in.i32();
        Map<String, String> extra = in.map();
        String text = type == TEXT ? in.s32() : null;
        int code = me < 0 ? NOT_LOGGED_IN : receiver < 0 ? INVALID_PARAMETER : OK;
        NativeCore.notify(160, new Wire().head(requestId, code, code == OK ? "" : "send refused"));
        if (code == OK) {
            deliverP2P(me, receiver, uuid, ts, type, extra, text);
        }
    }

    private static void deliverP2P(long from, long to, String uuid, long ts, int type,
                                   Map<String, String> extra, String text) {
        if (to != me || me < 0) {
            return;
        }
        Wire push = new Wire().i64(from).s16(uuid).i64(ts).i32(type).map(extra);
        if (type == TEXT) {
            push.s32(text);
        }
        NativeCore.notify(186, push);
    }

    private static void fetchOnlineStatus(Wire in) {
        long requestId = in.i64();
        int n = in.i32();
        Wire reply = new Wire().head(requestId, me < 0 ? NOT_LOGGED_IN : OK, me < 0 ? "not logged in" : "");
        reply.i32(me < 0 ? 0 : n);
        for (int i = 0; i < n; i++) {
            long uid = in.i64();
            if (me >= 0) {
                reply.i64(uid).i32(uid == me ? 1 : 0);
            }
        }
        NativeCore.notify(161, reply);
    }

    /** The user leaves its channels and chat rooms and the connection drops. */
    private static void endSession(String reason) {
        ChannelServer.leaveAll(me);
        ChatRoomServer.leaveAll(me);
        me = -1;
        token = null;
        setConnection(DISCONNECTED, reason);
    }

    private static void setConnection(int state, String reason) {
        int old = connection;
        connection = state;
        NativeCore.notify(100, new Wire().i32(old).i32(state).s16(reason));
    }
}
