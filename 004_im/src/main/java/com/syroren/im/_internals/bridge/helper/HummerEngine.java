/*
 * Bridges the native core to Java callers for connection state, login, logout and token refresh.
 * The single instance registers itself with HummerNative when it is constructed. Native
 * notifications then arrive in handleNotify, which picks a parser by type, pops fields from the
 * byte payload, and either resolves a pending completion or calls listeners. Static request
 * methods store a completion under a newly generated request id in one of three maps before
 * calling native; the matching callback carries that id back and removes the entry. Listener sets
 * and completion maps are static and shared, but notifications reach handleNotify only after
 * getInstance has been called.
 */
package com.syroren.im._internals.bridge.helper;

import com.syroren.im.Error;
import com.syroren.im.ErrorEnum;
import com.syroren.im.HMR;
import com.syroren.im.HMR.ConnectionState;
import com.syroren.im.HMR.HummerListener;
import com.syroren.im.HMR.TokenInvalidListener;
import com.syroren.im._internals.bridge.helper.HummerNotification.HummerKicked;
import com.syroren.im._internals.bridge.helper.HummerNotification.HummerLogCallback;
import com.syroren.im._internals.bridge.helper.HummerNotification.HummerLogin;
import com.syroren.im._internals.bridge.helper.HummerNotification.HummerLogout;
import com.syroren.im._internals.bridge.helper.HummerNotification.HummerRefreshToken;
import com.syroren.im._internals.bridge.helper.HummerNotification.HummerStateChanged;
import com.syroren.im._internals.bridge.helper.HummerNotification.Report;
import com.syroren.im._internals.bridge.helper.HummerNotification.ReportArea;
import com.syroren.im._internals.bridge.helper.HummerNotification.ReportInit;
import com.syroren.im._internals.bridge.helper.HummerNotification.ReportMetricsReturnCode;
import com.syroren.im._internals.bridge.marshall.Marshallable;
import com.syroren.im._internals.log.HummerLog;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.report.HiidoReporter;
import com.syroren.im._internals.utility.HMRCompletion;
import com.syroren.im._internals.utility.RequestIdBuilder;
import com.syroren.im.model.RequestId;
import com.syroren.im.model.auth.TokenProvider;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HummerEngine implements HummerNative.NotificationListener {
    //密封在Engine中进行交互
    private HummerEngine() {
        // This constructor runs only from getInstance, so the engine is registered once.
        // HummerNative offers no way to unregister it.
        HummerNative.registerNotificationListener(this);
    }

    private static HummerEngine INSTANCE = null;

    /**
     * Creates the singleton lazily under the class lock, so concurrent first calls construct and
     * register only one engine.
     */
    public static synchronized HummerEngine getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new HummerEngine();
        }
        return INSTANCE;
    }

    /**
     * After a successful init, later calls return at once. A negative native result is logged and
     * leaves mIsInited false, so a later call tries again. The flag is static but guarded by this
     * instance's lock, which holds because the private constructor is only reached through
     * getInstance.
     */
    public void init(long appId) {

        synchronized (this) {
            if (mIsInited)
                return;

            // The logger is installed and its console output switched off before the native init
            // call is made.
            Log.setLogger(HummerLog.instance());
            HummerLog.instance().enableConsoleLogger(false);

            long ret = HummerNative.init(appId, "");
            if (ret < 0) {
                Log.e(TAG, "createRtcEngine | init failed");
                return;
            }

            mIsInited = true;
        }
    }

    public void reportReturnCode(String funcName, long rtt, int errCode) {
        HummerNative.reportReturnCode(funcName,rtt,errCode);
    }

    /**
     * Base for notification parsers. Each subclass calls super.unmarshall to load the buffer, then
     * pops fields and stores the built object for get(). Java evaluates constructor arguments left
     * to right, so the argument order is the field order the payload must have.
     */
    private class NotifyBase extends Marshallable {
        Object notification;

        public Object get() {
            return notification;
        }
    }

    private class NotifyHummerStateChanged extends NotifyBase {
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            // Here the order is int, int, then a UTF-8 string. The two ints are later used as
            // ConnectionState ordinals.
            notification = new HummerStateChanged(popInt(), popInt(),
                    popString16UTF8());
        }
    }

    private class NotifyHummerKicked extends NotifyBase {
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            notification = new HummerKicked(popInt(), popString16UTF8());
        }
    }

    private class NotifyHummerLogin extends NotifyBase {
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            notification = new HummerLogin(popInt64(), popInt64(),
                    popInt(), popString16UTF8());
        }
    }

    private class NotifyHummerRefreshToken extends NotifyBase {
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            notification = new HummerRefreshToken(popInt64(),
                    popInt(), popString16UTF8());
        }
    }

    private class NotifyHummerLogout extends NotifyBase {
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            notification = new HummerLogout(popInt64(), popInt(),
                    popString16UTF8());
        }
    }

    private class NotifyHummerLogCallback extends NotifyBase {
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            notification = new HummerLogCallback(popInt(),
                    popString16UTF8());
        }
    }

    private class NotifyReportInit extends NotifyBase {
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            notification = new ReportInit(popString16UTF8(), popString16UTF8(), popString16UTF8());
        }
    }

    private class NotifyReportArea extends NotifyBase {
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            notification = new ReportArea(popInt());
        }
    }

    private class NotifyReportMetricsReturnCode extends NotifyBase {
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            notification = new ReportMetricsReturnCode(popInt(), popString16UTF8(),
                    popInt64(), popString16UTF8());
        }
    }

    private class NotifyReport extends NotifyBase {
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            // The type string comes first, followed by a map popped with String keys and String
            // values.
            notification = new Report(popString16UTF8(), popMap(String.class, String.class));
        }
    }

    /**
     * Called synchronously on the thread running HummerNative.notificationCallback. Types without
     * a case are ignored. Any exception from parsing or from the synchronous handlers is caught
     * and logged, so it never propagates back to native. Work posted to the main queue runs after
     * this method returns, so this catch does not cover it.
     */
    @Override
    public void handleNotify(int type, byte[] data) {
        Log.i(TAG, "handleNotify | type: " + type);

        try {
            switch (type) {
                case 100:
                    handleHummerStateChanged(data);
                    break;

                case 101: {
                    // The kick payload is an int code followed by a string description.
                    NotifyBase base = new NotifyHummerKicked();
                    base.unmarshall(data);
                    HummerKicked notify = (HummerKicked) base.get();
                    handleHummerKicked(notify.getCode(), notify.getDescription());
                    break;
                }

                case 102: {
                    // Type 102 reuses the kick layout, turning its code and description into an
                    // Error for the token-expired path.
                    NotifyBase base = new NotifyHummerKicked();
                    base.unmarshall(data);
                    HummerKicked notify = (HummerKicked) base.get();
                    handleTokenExpired(new Error(notify.getCode(), notify.getDescription()));

                    break;
                }
                case 103: {

                    // With nothing pending, the payload is not parsed. An unknown request id makes
                    // remove return null, which dispatchCompletion ignores, so a late or repeated
                    // callback has no effect.
                    if (!mLoginCompletions.isEmpty()) {
                        NotifyBase base = new NotifyHummerLogin();
                        base.unmarshall(data);
                        HummerLogin notify = (HummerLogin) base.get();

                        RequestId requestId = new RequestId(notify.getRequestId());
                        HMRCompletion completion = mLoginCompletions.remove(requestId);
                        HummerDispatch.dispatchCompletion(completion, notify.getCode(), notify.getDesc());
                    }

                    break;
                }

                case 104: {

                    handleRefreshTokenCallback(data);

                    break;
                }

                case 105: {

                    // Same lookup as the login case, but against the logout map.
                    if (!mLogoutCompletions.isEmpty()) {
                        NotifyBase base = new NotifyHummerLogout();
                        base.unmarshall(data);
                        HummerLogout notify = (HummerLogout) base.get();

                        RequestId requestId = new RequestId(notify.getRequestId());
                        HMRCompletion completion = mLogoutCompletions.remove(requestId);
                        HummerDispatch.dispatchCompletion(completion, notify.getCode(), notify.getDesc());
                    }

                    break;
                }

                case 106:{
                    handleRefreshToken1Callback(data);
                    break;
                }

                case 107:{
                    handleTokenWillExpired(data);
                    break;
                }

                case 108: {
                    // Calls from HummerNative.notificationCallback never bring type 108 here,
                    // because that method routes it to handleLogCallback and returns first.
                    break;
                }
                case 200: {
                    NotifyBase base = new NotifyReportInit();
                    base.unmarshall(data);
                    ReportInit notify = (ReportInit) base.get();

                    // Report notifications are applied directly on the calling thread, not posted
                    // to the main queue.
                    HiidoReporter.init(notify.getAppKey(), notify.getVersion(), notify.getFrom());
                    break;
                }
                case 201: {
                    NotifyBase base = new NotifyReportArea();
                    base.unmarshall(data);
                    ReportArea notify = (ReportArea) base.get();

                    // The area int is used as a Region ordinal, so 0 picks the first constant. A
                    // value outside the enum throws, and the catch below logs it.
                    HiidoReporter.setRegion(HiidoReporter.Region.values()[notify.getArea()]);
                    break;
                }
                case 202: {
                    NotifyBase base = new NotifyReportMetricsReturnCode();
                    base.unmarshall(data);
                    ReportMetricsReturnCode notify = (ReportMetricsReturnCode) base.get();

                    HiidoReporter.reportReturnCode(notify.getSCode(), notify.getUri(),
                            notify.getTimeConsumption(), notify.getCode());
                    break;
                }
                case 203: {
                    NotifyBase base = new NotifyReport();
                    base.unmarshall(data);
                    Report notify = (Report) base.get();

                    // Only the type and the string map are forwarded; the two middle arguments are
                    // passed as null.
                    HiidoReporter.reportAct(notify.getType(), null, null, notify.getData());
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "handleNotify | type: " + type + ", err: " + e.getMessage());
        }
    }



    /**
     * Only EXPIRED_TOKEN_EXCEPTION reaches listeners; any other code is only logged. On the main
     * queue, each listener gets onHummerTokenInvalid with EXPIRED and the error text, then
     * onHummerPreviousTokenExpired. Iteration runs over a copy of the set.
     */
    private void notifyPreviousTokenExpired(Error error) {
        Log.i(TAG, "notifyPreviousTokenExpired, errCode: " + error.code);

        if (error.code == ErrorEnum.EXPIRED_TOKEN_EXCEPTION.getCode()) {
            HummerDispatch.runOutAction(new HummerDispatch.RunOutActionVisitor() {
                @Override
                public void visit() {
                    synchronized (mTokenInvalidListeners) {
                        for (HMR.TokenInvalidListener l : new HashSet<>(mTokenInvalidListeners)) {
                            l.onHummerTokenInvalid(
                                    HMR.TokenInvalidCode.EXPIRED, error.desc);
                            l.onHummerPreviousTokenExpired();
                        }
                    }
                }
            });
        }
    }

    /**
     * Parsing happens on the notification thread, while the listener calls are posted to the main
     * queue. The old and new state ints index ConnectionState.values(), so 0 maps to the first
     * constant. An out-of-range value throws inside the posted runnable, after handleNotify has
     * already returned.
     */
    private void handleHummerStateChanged(byte[] data) {
        NotifyHummerStateChanged base = new NotifyHummerStateChanged();
        base.unmarshall(data);
        HummerStateChanged notify = (HummerStateChanged) base.get();
        HummerDispatch.runOutAction(new HummerDispatch.RunOutActionVisitor() {
            @Override
            public void visit() {
                synchronized (mHummerListeners) {
                    for (HMR.HummerListener l : mHummerListeners) {
                        HMR.ConnectionState oldState =
                                HMR.ConnectionState.values()[notify.getOldState()];
                        HMR.ConnectionState newState =
                                HMR.ConnectionState.values()[notify.getNewState()];
                        l.onConnectionStateChanged(oldState, newState,
                                notify.getReason());
                    }
                }
            }
        });
    }

    /**
     * With a provider, a fresh token is tried through refreshToken1 first. Listeners are told only
     * when there is no provider, the token is null or empty, or the refresh fails. On failure the
     * original expiry error is passed on, not the refresh error.
     */
    private void handleTokenExpired(Error err) {
        if (mTokenProvider != null) {
            // getToken is asked for the current user's id and runs on the notification thread. The
            // returned bytes become a String using the platform default charset.
            byte[] token = mTokenProvider.getToken(HMR.getMe().getId());
            if (token != null && token.length > 0) {
                // The completion is stored in mRefreshTokenCompletions. The refresh result is
                // therefore resolved by whichever type 104 or 106 notification carries its request
                // id.
                refreshToken1(new String(token), new HMR.Completion() {
                    @Override
                    public void onSuccess() {
                        Log.i(TAG, "refreshToken1 succeed by tokenProvider!");
                    }

                    @Override
                    public void onFailed(Error refreshErr) {

                        notifyPreviousTokenExpired(err);
                    }
                });
            } else {
                Log.e(TAG, "getToken is invalid by tokenProvider!");
                notifyPreviousTokenExpired(err);
            }
        } else {
            notifyPreviousTokenExpired(err);
        }
    }

    /**
     * Types 104 and 106 both resolve against mRefreshTokenCompletions. Completions stored by
     * refreshToken and by refreshToken1 share this one map and are told apart only by request id.
     */
    private void handleRefreshTokenCallback(byte[] data) {
        if (!mRefreshTokenCompletions.isEmpty()) {
            NotifyBase base = new NotifyHummerRefreshToken();
            base.unmarshall(data);
            HummerRefreshToken notify = (HummerRefreshToken) base.get();

            RequestId requestId = new RequestId(notify.getRequestId());
            HMRCompletion completion = mRefreshTokenCompletions.remove(requestId);
            HummerDispatch.dispatchCompletion(completion,
                    notify.getCode(), notify.getDesc());
        }
    }

    private void handleRefreshToken1Callback(byte[] data) {

        if (!mRefreshTokenCompletions.isEmpty()) {
            NotifyBase base = new NotifyHummerRefreshToken();
            base.unmarshall(data);
            HummerRefreshToken notify = (HummerRefreshToken) base.get();

            RequestId requestId = new RequestId(notify.getRequestId());
            HMRCompletion completion = mRefreshTokenCompletions.remove(requestId);
            HummerDispatch.dispatchCompletion(completion, notify.getCode(), notify.getDesc());
        }
    }

    /**
     * The payload is not read; each HummerListener gets onHummerTokenWillExpired on the main
     * queue.
     */
    private void handleTokenWillExpired(byte[] data) {
        HummerDispatch.runOutAction(new HummerDispatch.RunOutActionVisitor() {
            @Override
            public void visit() {
                synchronized (mHummerListeners) {
                    for (HMR.HummerListener l : mHummerListeners) {
                        l.onHummerTokenWillExpired();
                    }
                }
            }
        });
    }

    /**
     * Public because HummerNative.notificationCallback calls it directly for type 108. Unlike the
     * other handlers, the payload is parsed inside the posted runnable. The parse therefore runs
     * on the main queue, and handleNotify's catch does not cover its exceptions.
     */
    public void handleLogCallback(byte[] data) {
        HummerDispatch.runOutAction(new HummerDispatch.RunOutActionVisitor() {
            @Override
            public void visit() {
                NotifyBase base = new NotifyHummerLogCallback();
                base.unmarshall(data);
                HummerLogCallback notify = (HummerLogCallback) base.get();

                HummerLog.instance().logCallback(notify.getLevel(), notify.getLog());
            }
        });
    }

    /**
     * Kick-out handlers run first, synchronously on the notification thread and over a copy of the
     * set, each receiving a new Error with the code and reason. Listeners are told afterwards
     * through onForceoutOffline on the main queue. The listener calls are posted only after the
     * handler loop ends.
     */
    private void handleHummerKicked(int code, String reason) {
        synchronized (mKickOutHandler) {
            for (KickOutHandler l : new HashSet<>(mKickOutHandler)) {
                l.onHummerKickedResult(new Error(code, reason));
            }
        }

        HummerDispatch.runOutAction(new HummerDispatch.RunOutActionVisitor() {
            @Override
            public void visit() {
                synchronized (mHummerListeners) {
                    for (HMR.HummerListener l : mHummerListeners) {
                        l.onForceoutOffline(code, reason);
                    }
                }
            }
        });
    }


    /**
     * The completion is stored before the native call, so a callback arriving during or right
     * after that call finds the entry. The returned value is the native result of submitting the
     * event; the login outcome arrives later as type 103.
     */
    public static long login(long uid, String region, String token, final HMR.Completion completion) {

        RequestId requestId = new RequestId(RequestIdBuilder.generateRequestId());

        HMRCompletion c = new HMRCompletion(requestId, completion);
        mLoginCompletions.put(requestId, c);

        return HummerNative.login(requestId.getId(), uid, region, token);
    }

    /**
     * Works like login, but is resolved by type 105 notifications through mLogoutCompletions.
     */
    public static long logout(final HMR.Completion completion) {

        RequestId requestId = new RequestId(RequestIdBuilder.generateRequestId());

        HMRCompletion c = new HMRCompletion(requestId, completion);
        mLogoutCompletions.put(requestId, c);

        return HummerNative.logout(requestId.getId());
    }

    public static String getSdkVersion() {
        return HummerNative.getSdkVersion();
    }

    /**
     * A new request id is generated only to pass to the native query. The returned int is used as
     * a ConnectionState ordinal, so a value outside the enum throws to the caller.
     */
    public static ConnectionState getConnectionState() {
        RequestId requestId = new RequestId(RequestIdBuilder.generateRequestId());
        int state = HummerNative.getState(requestId.getId());
        return ConnectionState.values()[state];
    }

    /**
     * A null completion stores nothing, so the later type 104 or 106 callback for this id finds no
     * entry and is dropped.
     */
    public static long refreshToken(String token, final HMR.Completion completion) {

        RequestId requestId = new RequestId(RequestIdBuilder.generateRequestId());

        if (completion != null) {
            HMRCompletion c = new HMRCompletion(requestId, completion);
            mRefreshTokenCompletions.put(requestId, c);
        }

        return HummerNative.refreshToken(requestId.getId(), token);
    }

    /**
     * Same as refreshToken, except that native receives a different event code. handleTokenExpired
     * uses this path.
     */
    public static long refreshToken1(String token, final HMR.Completion completion) {
        RequestId requestId = new RequestId(RequestIdBuilder.generateRequestId());

        if (completion != null) {
            HMRCompletion c = new HMRCompletion(requestId, completion);
            mRefreshTokenCompletions.put(requestId, c);
        }
        return HummerNative.refreshToken1(requestId.getId(), token);
    }

    /**
     * Static and unsynchronized. A null provider makes handleTokenExpired skip the refresh attempt
     * and go straight to the listeners.
     */
    public static void setTokenProvider(TokenProvider provider) {
        mTokenProvider = provider;
    }

    /**
     * Null is ignored. Because these are hash sets, adding an equal listener twice keeps one
     * entry; the same holds for the other add methods.
     */
    public static void addTokenInvalidListener(HMR.TokenInvalidListener listener) {
        if (listener != null) {
            synchronized (mTokenInvalidListeners) {
                mTokenInvalidListeners.add(listener);
            }
        }
    }

    public static void removeTokenInvalidListener(HMR.TokenInvalidListener listener) {
        if (listener != null) {
            synchronized (mTokenInvalidListeners) {
                mTokenInvalidListeners.remove(listener);
            }
        }
    }

    public static void addHummerListener(HMR.HummerListener listener) {
        if (listener != null) {
            synchronized (mHummerListeners) {
                mHummerListeners.add(listener);
            }
        }
    }

    public static void removeHummerListener(HMR.HummerListener listener) {
        if (listener != null) {
            synchronized (mHummerListeners) {
                mHummerListeners.remove(listener);
            }
        }
    }

    public static void addKickOutHandler(KickOutHandler handler) {
        if (handler != null) {
            synchronized (mKickOutHandler) {
                mKickOutHandler.add(handler);
            }
        }
    }

    public static void removeKickOutHandler(KickOutHandler handler) {
        if (handler != null) {
            synchronized (mKickOutHandler) {
                mKickOutHandler.remove(handler);
            }
        }
    }


    /**
     * Set only after a successful native init, and read and written under the singleton's lock in
     * init.
     */
    private static boolean mIsInited = false;

    private static TokenProvider mTokenProvider = null;

    /**
     * These sets are guarded by locking the set itself, for both changes and iteration. Callbacks
     * run while the lock is held. The lock is reentrant; token-invalid listeners and kick-out
     * handlers are called over a copy, but a HummerListener that adds or removes from the same
     * set inside its callback changes the set while it is being iterated.
     */
    private static final Set<TokenInvalidListener> mTokenInvalidListeners =
            new HashSet<>();
    private static final Set<HummerListener> mHummerListeners =
            new HashSet<>();

    private static final Set<KickOutHandler> mKickOutHandler =
            new HashSet<>();

    // Pending completions keyed by request id, resolved by the native callbacks
    private static Map<RequestId, HMRCompletion> mLoginCompletions = new ConcurrentHashMap<>();
    private static Map<RequestId, HMRCompletion> mLogoutCompletions = new ConcurrentHashMap<>();
    private static Map<RequestId, HMRCompletion> mRefreshTokenCompletions = new ConcurrentHashMap<>();

    /**
     * Called synchronously on the notification thread, with an Error built from the kick code and
     * description, before HummerListener.onForceoutOffline is posted.
     */
    public interface KickOutHandler {
        void onHummerKickedResult(Error error);
    }

    private static final String TAG = "HummerEngine";
    private static final String SP_NAME = "hummer_config";
    private static final String KEY_SET_DEBUG_MODE = "set_debug_mode";
}
