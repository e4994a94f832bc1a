/*
 * Bridges the Java API and the native hydra library. Static native methods carry calls down, and
 * small proxy classes receive calls back from native code. The proxies turn raw ints, strings and
 * byte arrays into the public Hummer and Hydra types. The static block loads the library on first
 * use of this class, before any native method can run. DelegateProxy also keeps the static state
 * field current, and Hummer.getState returns it.
 */
package com.syroren.im._internal;

import android.util.Log;

import com.syroren.im.Code;
import com.syroren.im.Data;
import com.syroren.im.DigitGroup;
import com.syroren.im.Hummer;
import com.syroren.im.Hydra;
import com.syroren.im.Message;
import com.syroren.im.ServiceId;
import com.syroren.im.Token;

import java.util.HashMap;
import java.util.List;

public class HummerJNIProxy {

    public static class DelegateProxy {
        private Hummer.Delegate delegate;
        public DelegateProxy(Hummer.Delegate delegate) {
            this.delegate = delegate;
        }

        //region Native Calls
        void onStateChange(int oldStateOrdinal, int newStateOrdinal) {
            // State is updated before the delegate is told. The ordinals index Hummer.State in
            // declaration order, so the enum's order must match what native code sends.
            state = Hummer.State.values()[newStateOrdinal];
            if (delegate != null) {
                delegate.onStateChanged(
                        Hummer.State.values()[oldStateOrdinal],
                        Hummer.State.values()[newStateOrdinal]
                );
            }
        }
        void onKickoff(int code, String codeInfo) {
            if (delegate != null) {
                delegate.onKickoff(code, codeInfo);
            }
        }
        //endregion
    }

    public static void setLogger(Hummer.Logger logger) {
        // Overload resolution picks the native setLogger(LoggerProxy), which receives the wrapped
        // logger.
        setLogger(new LoggerProxy(logger));
    }

    public static class LoggerProxy {
        public LoggerProxy(Hummer.Logger logger) {
            this.logger = logger;
        }

        public void log(int level, String msg) {
            // Native levels 0 to 4 map to Android's VERBOSE through ERROR; any other level falls
            // back to INFO.
            int logLevel = Log.INFO;
            if (level == 0) {
                logLevel = Log.VERBOSE;
            } else if (level == 1) {
                logLevel = Log.DEBUG;
            } else if (level == 2) {
                logLevel = Log.INFO;
            } else if (level == 3) {
                logLevel = Log.WARN;
            } else if (level == 4) {
                logLevel = Log.ERROR;
            }

            logger.log(logLevel, msg);
        }

        Hummer.Logger logger;
    }

    public static class CompletionProxy {
        private Hummer.Completion completion;
        public CompletionProxy(Hummer.Completion completion) {
            this.completion = completion;
        }
        void onComplete(int code, String codeInfo) {
            // Only code 200 counts as success; any other code reaches onFailed with its info text.
            if (code == 200) {
                completion.onSuccess();
            } else {
                completion.onFailed(new Code(code, codeInfo));
            }
        }
    }

    /**
     * Implemented by HydraListenerHolders, which Hummer.init registers through addHydraListener.
     */
    public interface HydraListenerProxy {
        void onRecv(String srv, String method, String context, HashMap<String,String> headers, String proto, byte[] body);
        void onRecv(String srv, String method, String strGroup, String context, HashMap<String,String> headers, String proto, byte[] body);
        void onRecv(String srv, String method, long groupType,  long groupId, String context, HashMap<String,String> headers, String proto, byte[] body);
    }

    public static class RPCCompletionProxy {
        public RPCCompletionProxy(ServiceId serviceId, Message requestMessage, Hydra.RPCCompletion completion) {
            this.serviceId = serviceId;
            this.requestMessage = requestMessage;
            this.completion = completion;
        }

        /**
         * Called from native code with the rpc id; on failure, the stored request message goes
         * back to the caller in place of a response.
         */
        public void onComplete(long id, int code, String codeInfo, String context, HashMap<String,String> headers, String proto, byte[] body) {
            if (code == 200) {
                // A success without a body yields a null result message; the headers argument is
                // not copied into the response.
                Message responseMessage = null;
                if (body != null) {
                    responseMessage = new Message(context, null, new Data(proto, body));
                }
                completion.onSuccess(id, this.serviceId, responseMessage);
            } else {
                completion.onFailed(id, this.serviceId, new Code(code, codeInfo), this.requestMessage);
            }
        }

        private ServiceId serviceId;
        private Message requestMessage; // request message
        private Hydra.RPCCompletion completion;
    }

    //region Native Calls
    public static native void jniInit(long appId, String appVersion, Object delegate, Object gslbDelegate);
    public static native void jniDeinit();
    public static native void jniLogin(long uid, Token.Provider tokenProvider, CompletionProxy completion);
    public static native void jniLogout();
    public static native long jniRPC(ServiceId serviceId, Message body, RPCCompletionProxy completion);
    public static native void jniSubscribe(List<String> groups);
    public static native void jniUnsubscribe(List<String> groups);
    public static native void jniSubscribeDGroups(List<DigitGroup> groups);
    public static native void jniUnsubscribeDGroups(List<DigitGroup> groups);
    public static native void addHydraListener(HydraListenerProxy listener);
    public static native void removeHydraListener(HydraListenerProxy listener);
    public static native void setLogger(LoggerProxy logger);
    public static native long getLastServerAcceptTs();
    public static native long getSyncedTimestamp();
    //endregion

    public static Hummer.State state = Hummer.State.Unavailable;

    static {
        System.loadLibrary("hydra");
    }
}
