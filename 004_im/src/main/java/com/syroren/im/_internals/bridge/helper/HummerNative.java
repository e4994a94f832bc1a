/*
 * Holds the JNI boundary to the native core library, which is loaded once when the class
 * initialises. Requests are Java event objects marshalled into a pooled 4096-byte buffer. They are
 * handed to nativeSdkProcess together with the event code, except init, which has its own entry
 * point. Native code reports back through notificationCallback, which fans notifications out to
 * registered listeners. Type 108 is instead sent directly to the engine's log handler.
 */
package com.syroren.im._internals.bridge.helper;

import android.util.Log;

import com.syroren.im._internals.ChatServiceImpl;
import com.syroren.im._internals.bridge.marshall.MshBuffer;
import com.syroren.im._internals.bridge.marshall.NativeByteBufferPool;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class HummerNative {
    private static final String TAG = "HummerNativeJ";

    static {
        try {
            // A load failure is printed and logged, not rethrown. The class still initialises, and
            // the failure shows up only when a native method is called.
            System.loadLibrary("core");
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG,"load core sdk failed!");
        }
    }

    public interface NotificationListener {
        void handleNotify(int type, byte[] data);
    }


    /**
     * A copy-on-write set that register and notify also lock on. Iteration sees a snapshot, and
     * adding an equal listener twice keeps one entry.
     */
    private final static Set<NotificationListener> mNotificationListeners =
            new CopyOnWriteArraySet<>();

    public static void registerNotificationListener(NotificationListener listener) {
        if(listener != null) {
            synchronized (mNotificationListeners) {
                mNotificationListeners.add(listener);
            }
        }
    }

    /**
     * Runs on whatever thread native code calls from, invoking each listener synchronously while
     * holding the set's lock. A slow listener therefore delays both this callback and any
     * concurrent notification.
     */
    public static void notificationCallback(final int type, final byte[] data) {
        // Log callbacks go straight to the engine instead of the listeners
        if(type == 108){
            HummerEngine.getInstance().handleLogCallback(data);
            return;
        }
        synchronized (mNotificationListeners) {
            for (NotificationListener listener : mNotificationListeners) {
                listener.handleNotify(type, data);
            }
        }
    }

    private static native long nativeInit(byte[] event);
    private static native String nativeSdkGetVersion();
    private static native int nativeSdkGetState(long requestId);


    public static native long nativeAddMessageListener();
    public static native long nativeRemoveMessageListener();

    public static native long nativeAddMemberListener();
    public static native long nativeRemoveMemberListener();


    public static native long nativeAddRoomListener();
    public static native long nativeRemoveRoomListener();




    public static native long nativeSdkProcess(int event, byte[] data);

    /**
     * Marshalls the event into a buffer from the native pool and passes the bytes and the event's
     * code to native. It then frees the buffer and returns the native result unchanged.
     */
    public static long sdkProcess(HummerEvent.EventBase e) {
        MshBuffer buffer = new MshBuffer(4096, NativeByteBufferPool.get());
        long ret = nativeSdkProcess(e.event(), e.HPmarshall(buffer));
        buffer.freeBuffer();
        return ret;
    }

    /**
     * Uses nativeInit instead of nativeSdkProcess; addId carries the app id that HummerEngine.init
     * passes in.
     */
    public static long init(long addId, String appVersion) {
        HummerEvent.EventInitSdk event = new HummerEvent.EventInitSdk(addId,appVersion);
        MshBuffer buffer = new MshBuffer(4096, NativeByteBufferPool.get());
        byte[] data = event.HPmarshall(buffer);
        long ret = nativeInit(data);
        buffer.freeBuffer();
        return ret;
    }

    public static long login(long requestId, long uid, String region, String token) {
        HummerEvent.EventLogin event = new HummerEvent.EventLogin(requestId, uid, region, token);
        return sdkProcess(event);
    }

    public static long logout(long requestId) {
        HummerEvent.EventLogout event = new HummerEvent.EventLogout(requestId);
        return sdkProcess(event);
    }

    public static String getSdkVersion() {
        return nativeSdkGetVersion();
    }

    public static int getState(long requestId) {
        return nativeSdkGetState(requestId);
    }

    public static long refreshToken(long requestId, String token) {
        HummerEvent.EventRefreshToken event = new HummerEvent.EventRefreshToken(requestId, token);
        return sdkProcess(event);
    }

    /**
     * Sends the same payload as refreshToken but overwrites the event code with 202 before
     * processing. Native receives it under that code instead of EventRefreshToken's own.
     */
    public static long refreshToken1(long requestId, String token) {
        HummerEvent.EventRefreshToken event = new HummerEvent.EventRefreshToken(requestId, token);
        event.event = 202;
        return sdkProcess(event);
    }

    public static long logText(final int level, final int module, final String moduleName,
                               final String tag, final String text) {
        return sdkProcess(new HummerEvent.EventLogText(level, module, moduleName, tag, text));
    }

    public static long setLogFilePath(final String path) {
        return sdkProcess(new HummerEvent.EventLogFilePath(path));
    }

    public static long setLogLevel(final int level) {
        return sdkProcess(new HummerEvent.EventLogSetLevel(level));
    }

    public static long disableLogConsole(final boolean disable) {
        return sdkProcess(new HummerEvent.EventLogDisableConsole(disable));
    }

    public static long uploadLog(final String note) {
        return sdkProcess(new HummerEvent.EventUploadLog(note));
    }

    /**
     * Reuses EventLogDisableConsole's single-boolean payload under event code 110. The value sent
     * in that field is the enable flag.
     */
    public static long setDebugMode(boolean enable) {
        HummerEvent.EventLogDisableConsole event =
                new HummerEvent.EventLogDisableConsole(enable);
        event.event = 110;
        return sdkProcess(event);
    }

    /**
     * Uses the same payload reuse as setDebugMode, but with event code 111.
     */
    public static long setLogCallback(boolean enable) {
        HummerEvent.EventLogDisableConsole event =
                new HummerEvent.EventLogDisableConsole(enable);
        event.event = 111;
        return sdkProcess(event);
    }

    public static long sendMessage(final long requestId, final ChatServiceImpl.MessagePacket p) {
        return sdkProcess(new HummerEvent.EventSendMessage(requestId, p));
    }

    public static long reportReturnCode(String funcName, long rtt,int errCode) {
        return sdkProcess(new HummerEvent.EventReportReturnCode(funcName, rtt, errCode));
    }
}
