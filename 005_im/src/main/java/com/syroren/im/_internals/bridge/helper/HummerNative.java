/*
 * Bridges Java calls to a native library loaded under the name "core". Each request builds a
 * HummerEvent, marshals it into a pooled MshBuffer, and passes the event code and bytes to a
 * native entry point, which returns a transaction id or handle. init goes through nativeInit, and
 * every other marshalled request goes through sdkProcess and nativeSdkProcess. Notifications come
 * in through notificationCallback. It hands level-tagged log notifications to HummerEngine and
 * sends every other type to the listeners in one static set shared by the whole process.
 */
package com.syroren.im._internals.bridge.helper;

import android.util.Log;

import com.syroren.im._internals.ChatServiceImpl;
import com.syroren.im._internals.bridge.marshall.MshBuffer;
import com.syroren.im._internals.bridge.marshall.NativeByteBufferPool;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.chat.MessageOptions;
import com.syroren.im.model.message.TextMessage;
import com.syroren.im.model.option.FetchStrategy;
import com.syroren.im.model.option.HummerOptions;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class HummerNative {
    private final static String TAG = "HummerNativeJ";
    /**
     * Static, so it is shared by every caller. CopyOnWriteArraySet lets notificationCallback
     * iterate while another thread registers, and its set semantics keep an equal listener from
     * being held twice.
     */
    private static final Set<NotificationListener> mNotificationListeners = new CopyOnWriteArraySet<>();

    /**
     * Receives the marshalled EventInitSdk bytes built in init and returns a handle, not a
     * transaction id.
     */
    private static native long nativeInit(byte[] message);

    private static native String nativeSdkGetVersion();

    private static native String nativeMakeUUID();

    private static native long nativeGetSyncTs();

    private static native int nativeSdkGetState(long requestId);

    public static native TextMessage nativeCreateTextMessage(String content);

    public static native long nativeAddMessageListener();

    public static native long nativeRemoveMessageListener();

    public static native long nativeAddMemberListener();

    public static native long nativeRemoveMemberListener();

    public static native long nativeAddRoomListener();

    public static native long nativeRemoveRoomListener();

    /**
     * Common native entry for every marshalled request except init. msgType is the event code from
     * EventBase.event(), message is the marshalled body, and the return value is the native
     * transaction id.
     */
    public static native long nativeSdkProcess(int msgType, byte[] message);

    static {
        // A load failure is only printed and logged, so the class still initializes. The error
        // then shows up as an UnsatisfiedLinkError on the first native call.
        try {
            System.loadLibrary("core");
        } catch (Throwable tr) {
            tr.printStackTrace();
            android.util.Log.e(TAG, "load core sdk failed!");
        }
    }

    /**
     * A null argument is ignored, and adding a listener equal to one already present leaves the
     * set unchanged.
     */
    public static void registerNotificationListener(NotificationListener notificationListener) {
        if (notificationListener != null) {
            synchronized (mNotificationListeners) {
                mNotificationListeners.add(notificationListener);
            }
        }
    }

    /**
     * Log-with-level notifications go only to HummerEngine and return before the log line below.
     * They are neither logged here nor seen by any listener. Every other type is logged once and
     * then handed, as the same byte array, to each registered listener in the set's iteration
     * order.
     */
    public static void notificationCallback(int type, byte[] message) {
        if (type == HummerNotification.NOTIFY_HUMMER_LOG_WITH_LEVEL) {
            HummerEngine.getInstance().handleLogCallback(message);
            return;
        }
        com.syroren.im._internals.log.Log.i(TAG, "handleNotify | type: " + type);
        synchronized (mNotificationListeners) {
            for (NotificationListener mNotificationListener : mNotificationListeners) {
                mNotificationListener.handleNotify(type, message);
            }
        }
    }

    /**
     * Marshals the event into a 4096-byte MshBuffer backed by NativeByteBufferPool and sends the
     * event code plus bytes to nativeSdkProcess. The buffer is freed only after the native call
     * has returned, and the native transaction id is passed back.
     */
    public static long sdkProcess(HummerEvent.EventBase eventBase) {
        MshBuffer msh = new MshBuffer(4096, NativeByteBufferPool.get());
        byte[] marshall = eventBase.HPmarshall(msh);
        long nativeTrxId = nativeSdkProcess(eventBase.event(), marshall);
        msh.freeBuffer();
        return nativeTrxId;
    }

    /**
     * Follows the same marshal, call and free sequence as sdkProcess but is routed through
     * nativeInit. The returned value is the native handle, not a transaction id.
     */
    public static long init(long appId, String version, boolean isDelegateMode) {
        HummerEvent.EventInitSdk eventInitSdk = new HummerEvent.EventInitSdk(appId, version, isDelegateMode);
        MshBuffer mb = new MshBuffer(4096, NativeByteBufferPool.get());
        byte[] msg = eventInitSdk.HPmarshall(mb);
        long handle = HummerNative.nativeInit(msg);
        mb.freeBuffer();
        return handle;
    }

    public static long login(long reqID, long uid, String region, byte[] token, HummerOptions hummerOptions) {
        HummerEvent.EventLoginByte eventLogin = new HummerEvent.EventLoginByte(reqID, uid, region, token, hummerOptions);
        return sdkProcess(eventLogin);
    }

    public static long logout(long reqID) {
        HummerEvent.EventLogout eventLogout = new HummerEvent.EventLogout(reqID);
        return sdkProcess(eventLogout);
    }

    public static String getSdkVersion() {
        return nativeSdkGetVersion();
    }

    public static String makeUUID() {
        return nativeMakeUUID();
    }

    public static long getSyncTs() {
        return nativeGetSyncTs();
    }

    public static int getState(long requestId) {
        return nativeSdkGetState(requestId);
    }


    public static long refreshToken(long reqID, String token, HummerOptions hummerOptions) {
        HummerEvent.EventRefreshToken eventRefreshToken = new HummerEvent.EventRefreshToken(reqID, token, hummerOptions);
        return sdkProcess(eventRefreshToken);
    }


    /**
     * Builds the same EventRefreshToken as refreshToken, then overwrites its event code with a
     * literal. The identical body therefore reaches the native side under a different event type.
     */
    public static long refreshToken1(long reqID, String token, HummerOptions hummerOptions) {
        HummerEvent.EventRefreshToken eventRefreshToken = new HummerEvent.EventRefreshToken(reqID, token, hummerOptions);
        eventRefreshToken.event = 202;
        return sdkProcess(eventRefreshToken);
    }

    /**
     * Byte-token overload. The event code is set explicitly to EVENT_REFRESH_BYTE_TOKEN before
     * dispatch.
     */
    public static long refreshToken1(long reqID, byte[] token, HummerOptions hummerOptions) {
        HummerEvent.EventRefreshByteToken eventRefreshToken = new HummerEvent.EventRefreshByteToken(reqID, token, hummerOptions);
        eventRefreshToken.event = HummerEvent.EVENT_REFRESH_BYTE_TOKEN;
        return sdkProcess(eventRefreshToken);
    }

    public static long logText(int level, int module, String moduleName, String tag, String text) {
        HummerEvent.EventLogText eventLogText = new HummerEvent.EventLogText(level, module, moduleName, tag, text);
        return sdkProcess(eventLogText);
    }

    public static long setLogFilePath(String path) {
        HummerEvent.EventLogFilePath eventLogFilePath = new HummerEvent.EventLogFilePath(path);
        return sdkProcess(eventLogFilePath);
    }

    public static long setLogLevel(int logLevel) {
        HummerEvent.EventLogSetLevel eventLogSetLevel = new HummerEvent.EventLogSetLevel(logLevel);
        return sdkProcess(eventLogSetLevel);
    }

    public static long disableLogConsole(boolean disable) {
        HummerEvent.EventLogDisableConsole eventLogDisbleConsole = new HummerEvent.EventLogDisableConsole(disable);
        return sdkProcess(eventLogDisbleConsole);
    }

    public static long uploadLog(String extra) {
        HummerEvent.EventUploadLog eventUploadLog = new HummerEvent.EventUploadLog(extra);
        return sdkProcess(eventUploadLog);
    }

    /**
     * EventLogDisableConsole serves only as a carrier for one boolean. Overwriting its event code
     * sends that one-field body as a different request.
     */
    public static long setDebugMode(boolean debugMode) {
        HummerEvent.EventLogDisableConsole event = new HummerEvent.EventLogDisableConsole(debugMode);
        event.event = 110;
        return sdkProcess(event);
    }

    /**
     * Uses the same carrier trick as setDebugMode, with its own event code.
     */
    public static long setLogCallback(boolean flag) {
        HummerEvent.EventLogDisableConsole event = new HummerEvent.EventLogDisableConsole(flag);
        event.event = 111;
        return sdkProcess(event);
    }

    public static long setFetchStrategy(FetchStrategy strategy) {
        HummerEvent.EventSetFetchStrategy eventFetchStrategy = new HummerEvent.EventSetFetchStrategy(strategy);
        return sdkProcess(eventFetchStrategy);
    }

    public static long sendMessage(long reqID, ChatServiceImpl.MessagePacket packet) {
        HummerEvent.EventSendMessage eventSendMessage = new HummerEvent.EventSendMessage(reqID, packet);
        return sdkProcess(eventSendMessage);
    }

    /**
     * Unlike the packet overload, this one drops the transaction id that sdkProcess returns, so
     * callers cannot match it to a later notification by that id.
     */
    public static void sendMessage(long reqID, Message message, MessageOptions messageOptions) {
        HummerEvent.EventSendMessageWithOptions eventSendMessage = new HummerEvent.EventSendMessageWithOptions(reqID, message, messageOptions);
        sdkProcess(eventSendMessage);
    }

    public static long reportReturnCode(String funcName, long rtt, int code) {
        HummerEvent.EventReportReturnCode eventReportReturnCode = new HummerEvent.EventReportReturnCode(funcName, rtt, code);
        return sdkProcess(eventReportReturnCode);
    }

    /**
     * Receives the raw type code and the undecoded payload bytes exactly as notificationCallback
     * got them.
     */
    public interface NotificationListener {
        void handleNotify(int type, byte[] message);
    }


}
