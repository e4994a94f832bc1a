package stubs.core;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the closed native core: libcore.so (src/main/c/core.c) hands every native call of
 * HummerNative to the static methods here. Events are queued to one worker thread, as a remote
 * core would answer, and each handler replies through HummerNative.notificationCallback, which
 * is found by name because this module depends on no module of the SDK.
 */
public final class NativeCore {
    /** Handles one event whose payload is ready to be read. */
    public interface Handler {
        void handle(int event, Wire in);
    }

    private static final Map<Integer, Handler> HANDLERS = new ConcurrentHashMap<>();
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "stub-core");
        thread.setDaemon(true);
        return thread;
    });

    static {
        Server.register();
        ChatServer.register();
        BlacklistServer.register();
        ChannelServer.register();
        ChatRoomServer.register();
    }

    private NativeCore() {
    }

    /** Routes the given event ids to a handler; each area of the server registers its own. */
    public static void on(Handler handler, int... events) {
        for (int event : events) {
            HANDLERS.put(event, handler);
        }
    }

    public static long sdkProcess(int event, byte[] payload) {
        Handler handler = HANDLERS.get(event);
        if (handler != null) {
            WORKER.execute(() -> handler.handle(event, new Wire(payload)));
        }
        return event;
    }

    /** Runs a server-side action on the worker thread, after the events already queued. */
    public static void post(Runnable action) {
        WORKER.execute(action);
    }

    /** Sends a notification to the SDK as the native core does. */
    public static void notify(int type, Wire payload) {
        try {
            Class<?> target = Class.forName("com.syroren.im._internals.bridge.helper.HummerNative",
                    true, NativeCore.class.getClassLoader());
            Method callback = target.getMethod("notificationCallback", int.class, byte[].class);
            callback.invoke(null, type, payload.bytes());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static long init(byte[] payload) {
        return Server.init(payload);
    }

    public static String getVersion() {
        return Server.getVersion();
    }

    public static String makeUUID() {
        return Server.makeUUID();
    }

    public static long getSyncTs() {
        return Server.getSyncTs();
    }

    public static int getState(long requestId) {
        return Server.getState(requestId);
    }

    public static Object createTextMessage(String text) {
        return Server.createTextMessage(text);
    }

    /** The core's room, member and message listeners need no registration here. */
    public static long listener(String which) {
        return 0;
    }
}
