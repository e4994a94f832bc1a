/*
 * Static facade that starts the messaging core and forwards login, logout, time and logging calls
 * to HummerJNIProxy's native methods. init must run first: it prepares the HTTP DNS service and
 * GSLBProxy, passes the delegate wrapper and GSLBProxy to native init, then registers the shared
 * HydraListenerHolders so pushed messages reach Hydra listeners. getState does not ask native
 * code; it reads the field that DelegateProxy updates on each native state change.
 */
package com.syroren.im;

import android.content.Context;

import com.syroren.im._internal.GSLBProxy;
import com.syroren.im._internal.HummerJNIProxy;
import com.syroren.im._internal.HydraListenerHolders;
import com.yy.gslbsdk.HttpDnsService;

public class Hummer {

    public interface Completion {
        public void onSuccess();
        public void onFailed(Code code);
    }

    public interface Logger {
        public void log(int level, String msg);
    }

    public interface Delegate {
        public void onStateChanged(State oldState, State newState);
        public void onKickoff(int code, String info);
    }

    public enum State {
        Unavailable, Connecting, Anonymous, LoggingIn, LogedIn,
    }

    public static void init(Context appCtx, long appid, String appVersion, Delegate delegate) {
        HummerJNIProxy.DelegateProxy delegateProxy = new HummerJNIProxy.DelegateProxy(delegate);
        // GSLBProxy.init fetches HttpDnsService.getService() without arguments, so the service is
        // created here first if it does not exist yet.
        if (HttpDnsService.getService() == null) {
            HttpDnsService.getService(appCtx, "YOUR_GSLB_APP_ID", null, "", "");
        }
        GSLBProxy gslbProxy = GSLBProxy.getInstance();
        gslbProxy.init(appCtx, appid);
        HummerJNIProxy.jniInit(appid, appVersion, delegateProxy, gslbProxy);
        HummerJNIProxy.addHydraListener(HydraListenerHolders.getInstance());
    }

    public static void deInit() {
        HummerJNIProxy.jniDeinit();
    }

    public static void login(long uid, Token.Provider tokenProvider, Completion completion) {
        HummerJNIProxy.jniLogin(uid, tokenProvider, new HummerJNIProxy.CompletionProxy(completion));
    }

    public static long syncedCurrentTimestamp() {
        return HummerJNIProxy.getSyncedTimestamp();
    }

    public static void logout() {
        HummerJNIProxy.jniLogout();
    }

    public static State getState() {
        // Starts as Unavailable and changes only when native code reports a state change.
        return HummerJNIProxy.state;
    }

    public static void setLogger(Logger logger) {
        HummerJNIProxy.setLogger(logger);
    }

    public static long getLastServerAcceptTs() {
        return HummerJNIProxy.getLastServerAcceptTs();
    }

    // set lbs server ip
    public static void setLBSServerIP(String ip) {
        Hummer.lbsServerIP = ip;
    }

    /**
     * Read by GSLBProxy on every resolve and stored-address load; while it is non-null, both
     * return only this single address.
     */
    public static String lbsServerIP = null;
}
