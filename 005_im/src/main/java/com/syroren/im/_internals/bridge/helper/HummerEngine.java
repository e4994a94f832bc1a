/*
 * Bridges the public HMR API and the native SDK in both directions. Outgoing calls (login, logout,
 * token refresh, P2P send, online-status fetch) get a RequestId, park their completion in a map
 * keyed by that id, and hand the id to HummerNative. The native side answers through handleNotify
 * with a type code and a byte payload. The matching decoder unmarshalls it, and the parked
 * completion is removed by request id and dispatched through HummerDispatch. Events nobody asked
 * for, such as state changes, kicks, token expiry and incoming messages, fan out to the static
 * listener sets. All state is static; the singleton exists so that one object registers itself as
 * the native notification listener.
 */
package com.syroren.im._internals.bridge.helper;

import com.syroren.im.Error;
import com.syroren.im.ErrorEnum;
import com.syroren.im.HMR;
import com.syroren.im._internals.bridge.marshall.Marshallable;
import com.syroren.im._internals.log.HummerLog;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.Trace;
import com.syroren.im._internals.utility.CompletionUtils;
import com.syroren.im._internals.utility.HMRCompletion;
import com.syroren.im._internals.utility.HMRCompletionArg;
import com.syroren.im._internals.utility.HMRContext;
import com.syroren.im._internals.utility.RequestIdBuilder;
import com.syroren.im.model.RequestId;
import com.syroren.im.model.auth.TokenProvider;
import com.syroren.im.model.id.User;
import com.syroren.im.model.message.BaseMessage;
import com.syroren.im.model.message.P2PMessageOptions;
import com.syroren.im.model.message.TextMessage;
import com.syroren.im.model.option.HummerOptions;
import com.syroren.im.model.user.UserOnlineStatus;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 引擎层，对 HMR 和 Native SDK 的消息进行转发。
 **/
public class HummerEngine implements HummerNative.NotificationListener {

    /**
     * Shared options passed to login and to every token refresh. When init gets a null mode, it
     * reads its delegate-mode flag from here. setHummerOptions replaces this object for all later
     * calls.
     */
    private static HummerOptions hummerOptions = new HummerOptions();

    /**
     * Set to true only after the native init returns a non-negative value, so a failed init can be
     * retried by calling init again.
     */
    private static boolean mIsInited = false;
    /**
     * Consulted on native token expiry. When it is null, expiry goes straight to the token-invalid
     * listeners with no refresh attempt.
     */
    private static TokenProvider mTokenProvider = null;

    /**
     * The copy-on-write sets let a dispatch loop iterate over a snapshot while listeners are added
     * or removed. The synchronized blocks around them also serialize add and remove with each full
     * dispatch loop. Set semantics drop duplicate registrations.
     */
    private static final CopyOnWriteArraySet<HMR.TokenInvalidListener> mTokenInvalidListeners = new CopyOnWriteArraySet<HMR.TokenInvalidListener>();
    private static final CopyOnWriteArraySet<HMR.HummerListener> mHummerListeners = new CopyOnWriteArraySet<HMR.HummerListener>();
    private static final CopyOnWriteArraySet<KickOutHandler> mKickOutHandler = new CopyOnWriteArraySet<>();

    /**
     * Pending login completions, each removed when the NOTIFY_HUMMER_LOGIN payload carrying the
     * same request id arrives.
     */
    private static Map<RequestId, HMRCompletion> mLoginCompletions = new ConcurrentHashMap<>();
    private static Map<RequestId, HMRCompletion> mLogoutCompletions = new ConcurrentHashMap<>();
    /**
     * One map shared by refreshToken and both refreshToken1 overloads, and drained by both refresh
     * notification types, so either reply type can complete a request made by any of them.
     */
    private static Map<RequestId, HMRCompletion> mRefreshTokenCompletions = new ConcurrentHashMap<>();

    /**
     * Holds completions for sendP2PMessage only; an entry exists only when a non-null completion
     * was given.
     */
    private static final Map<RequestId, HMRCompletion> HUMMER_ENGINE_COMPLETIONS = new ConcurrentHashMap<>();

    private static final Map<RequestId, HMRCompletionArg<Set<UserOnlineStatus>>> FETCH_USER_ONLINE_STATUS_COMPLETIONS = new ConcurrentHashMap<>();

    private static final String TAG = "HummerEngine";

    /**
     * Private, so getInstance is the only way in; the native listener is registered exactly once
     * per constructed instance.
     */
    private HummerEngine() {
        HummerNative.registerNotificationListener(this);
    }

    private static HummerEngine INSTANCE = null;

    /**
     * Lazy creation under the class lock, so two racing first callers cannot build two instances
     * and register two listeners.
     */
    public static synchronized HummerEngine getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new HummerEngine();
        }

        return INSTANCE;
    }

    /**
     * 引擎初始化：全局只需要初始化一次。
     * @param appId
     */
    public void init(long appId) {
        this.init(appId, null);
    }

    public void init(long appId, Boolean isDelegateMode) {
        synchronized (this) {
            if (!mIsInited) {
                // The logger is installed before the native init so that the init's own log lines
                // already go through HummerLog.
                Log.setLogger(HummerLog.instance());
                HummerLog.instance().enableConsoleLogger(false);

                // A null flag falls back to the options value, while an explicit value wins. For
                // example, init(appId, true) passes true whatever hummerOptions holds.
                long ret = HummerNative.init(appId, "",
                        isDelegateMode == null ? hummerOptions.getIsDelegateMode() : isDelegateMode);
                Log.i(TAG, "createRtcEngine | init end");
                // A negative result returns with mIsInited still false, so the next init call
                // repeats the whole sequence.
                if (ret < 0) {
                    Log.e(TAG, "createRtcEngine | init failed");
                    return;
                }

                mIsInited = true;
            }
        }
    }

    public void reportReturnCode(String function, long rtt, int code) {
        HummerNative.reportReturnCode(function, rtt, code);
    }

    @Override
    public void handleNotify(int type, byte[] data) {

        Log.i(TAG, "handleNotify | type: " + type);

        try {
            switch (type) {
                case HummerNotification.NOTIFY_HUMMER_STATE_CHANGED:
                    handleHummerStateChanged(data);
                    break;
                case HummerNotification.NOTIFY_HUMMER_KICKED: {
                    // Kick and token-expired payloads share one layout, an int code followed by a
                    // string, so the kicked decoder is reused for both.
                    NotifyHummerKicked notify = new NotifyHummerKicked();
                    notify.unmarshall(data);
                    HummerNotification.HummerKicked callback = (HummerNotification.HummerKicked) notify.get();
                    handleHummerKicked(callback.getCode(), callback.getDescription());
                }
                break;
                case HummerNotification.NOTIFY_HUMMER_TOKEN_EXPIRED: {
                    NotifyHummerKicked notify = new NotifyHummerKicked();
                    notify.unmarshall(data);
                    HummerNotification.HummerKicked callback = (HummerNotification.HummerKicked) notify.get();
                    handleTokenExpired(new Error(callback.getCode(), callback.getDescription()));
                }
                break;
                case HummerNotification.NOTIFY_HUMMER_LOGIN:
                    // When no login is pending, the payload is not decoded at all and the
                    // notification is dropped.
                    if (!mLoginCompletions.isEmpty()) {
                        NotifyHummerLogin notify = new NotifyHummerLogin();
                        notify.unmarshall(data);
                        HummerNotification.HummerLogin callback = (HummerNotification.HummerLogin) notify.get();
                        // A fresh RequestId built from the payload id is the lookup key, so
                        // matching depends on RequestId's equals and hashCode. If no entry
                        // matches, remove yields null and that null goes to dispatchCompletion.
                        RequestId requestId = new RequestId(callback.getRequestId());
                        HMRCompletion completion = mLoginCompletions.remove(requestId);
                        HummerDispatch.dispatchCompletion(completion, callback.getCode(), callback.getDesc());
                    }
                    break;
                case HummerNotification.NOTIFY_HUMMER_REFRESH_TOKEN:
                    handleRefreshTokenCallback(data);
                    break;
                case HummerNotification.NOTIFY_HUMMER_REFRESH_TOKEN_1:
                    handleRefreshToken1Callback(data);
                    break;
                case HummerNotification.NOTIFY_HUMMER_LOGOUT:
                    if (!mLogoutCompletions.isEmpty()) {
                        NotifyHummerLogout notify = new NotifyHummerLogout();
                        notify.unmarshall(data);
                        HummerNotification.HummerLogout callback = (HummerNotification.HummerLogout) notify.get();
                        RequestId requestId = new RequestId(callback.getRequestId());
                        HMRCompletion completion = mLogoutCompletions.remove(requestId);
                        HummerDispatch.dispatchCompletion(completion, callback.getCode(), callback.getDesc());
                    }
                    break;
                case HummerNotification.NOTIFY_HUMMER_TOKEN_WILL_EXPIRED:
                    handleTokenWillExpired(data);
                    break;
                case HummerNotification.NOTIFY_HUMMER_SEND_P2P_MESSAGE:
                    handleOnSendP2PMessage(data);
                    break;
                case HummerNotification.NOTIFY_ON_P2P_MESSAGE_RECEIVED:
                    handleOnP2PMessageReceived(data);
                    break;
                case HummerNotification.NOTIFY_HUMMER_FETCH_USER_ONLINE_STATUS:
                    handleFetchUserOnlineStatus(data);
                    break;
                // Unknown types are ignored after the type is logged.
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "handleNotify | type: " + type + ", err: " + e.getMessage());
            return;
        }


    }

    /**
     * Each subclass first calls super.unmarshall(buf) to load the buffer, then pops the fields in
     * wire order into notification. get() returns null until unmarshall has run.
     */
    private class NotifyBase extends Marshallable {
        Object notification;

        public Object get() {
            return notification;
        }
    }

    private class NotifyHummerStateChanged extends NotifyBase {
        @Override
        public void unmarshall(final byte[] buf) {
            super.unmarshall(buf);

            // Java evaluates arguments left to right, so the pops read the old state int, then the
            // new state int, then the reason string, in that order.
            notification = new HummerNotification.HummerStateChanged(popInt(), popInt(), popString16UTF8());
        }
    }

    private class NotifyHummerKicked extends NotifyBase {
        @Override
        public void unmarshall(final byte[] buf) {
            super.unmarshall(buf);

            notification = new HummerNotification.HummerKicked(popInt(), popString16UTF8());
        }
    }

    private class NotifyHummerLogin extends NotifyBase {
        @Override
        public void unmarshall(final byte[] buf) {
            super.unmarshall(buf);

            // The wire order is two 64-bit values, then an int code, then a string; changing the
            // pop order would shift every field.
            notification = new HummerNotification.HummerLogin(popInt64(), popInt64(), popInt(), popString16UTF8());
        }
    }

    private class NotifyHummerRefreshToken extends NotifyBase {
        @Override
        public void unmarshall(final byte[] buf) {
            super.unmarshall(buf);

            // Refresh replies carry a 64-bit value, an int code and a string; both refresh
            // notification types use this layout.
            notification = new HummerNotification.HummerRefreshToken(popInt64(), popInt(), popString16UTF8());
        }
    }

    private class NotifyHummerLogout extends NotifyBase {
        @Override
        public void unmarshall(final byte[] buf) {
            super.unmarshall(buf);

            // The logout reply has the same three-field layout as a refresh reply.
            notification = new HummerNotification.HummerLogout(popInt64(), popInt(), popString16UTF8());
        }
    }

    private class NotifyHummerLogCallback extends NotifyBase {
        @Override
        public void unmarshall(final byte[] buf) {
            super.unmarshall(buf);

            // The layout is an int level followed by the log text; handleLogCallback forwards both
            // to HummerLog.
            notification = new HummerNotification.HummerLogCallback(popInt(), popString16UTF8());
        }
    }

    private class NotifyReportInit extends NotifyBase {
        @Override
        public void unmarshall(final byte[] buf) {
            super.unmarshall(buf);

            // The layout is three consecutive strings.
            notification = new HummerNotification.ReportInit(popString16UTF8(), popString16UTF8(), popString16UTF8());
        }
    }

    private class NotifyReportArea extends NotifyBase {
        @Override
        public void unmarshall(final byte[] buf) {
            super.unmarshall(buf);

            // The whole payload is a single int.
            notification = new HummerNotification.ReportArea(popInt());
        }
    }

    private class NotifyReportMetricsReturnCode extends NotifyBase {
        @Override
        public void unmarshall(final byte[] buf) {
            super.unmarshall(buf);

            // The layout is an int, a string, a 64-bit value and a string, in that order.
            notification = new HummerNotification.ReportMetricsReturnCode(popInt(), popString16UTF8(), popInt64(), popString16UTF8());
        }
    }

    private class NotifyReport extends NotifyBase {
        @Override
        public void unmarshall(final byte[] buf) {
            super.unmarshall(buf);

            // The layout is one string followed by a string-to-string map.
            notification = new HummerNotification.Report(popString16UTF8(), popMap(String.class, String.class));
        }
    }

    private void notifyPreviousTokenExpired(final Error error) {
        Log.i(TAG, "notifyPreviousTokenExpired, errCode: " + error.code);
        // Listeners are told only when the code equals EXPIRED_TOKEN_EXCEPTION. When this is
        // reached from a failed tokenProvider refresh, the original expiry error is passed in,
        // not the refresh error.
        if (error.code == ErrorEnum.EXPIRED_TOKEN_EXCEPTION.getCode()) {
            // The listener calls are posted through runOutAction rather than made inline. Each
            // listener gets onHummerTokenInvalid with EXPIRED first, then
            // onHummerPreviousTokenExpired.
            HummerDispatch.runOutAction(new HummerDispatch.RunOutActionVisitor() {
                @Override
                public void visit() {
                    synchronized (mTokenInvalidListeners) {
                        for (HMR.TokenInvalidListener l : mTokenInvalidListeners) {
                            l.onHummerTokenInvalid(HMR.TokenInvalidCode.EXPIRED, error.desc);
                            // 原token过期了
                            l.onHummerPreviousTokenExpired();
                        }
                    }
                }
            });
        }
    }

    /**
     * 处理 SDK 状态改变
     *
     * @param data
     */
    private void handleHummerStateChanged(byte[] data) {
        NotifyHummerStateChanged base = new NotifyHummerStateChanged();
        // The payload is decoded before posting, so the visitor only captures the finished, final
        // notify object.
        base.unmarshall(data);
        final HummerNotification.HummerStateChanged notify = (HummerNotification.HummerStateChanged) base.get();
        HummerDispatch.runOutAction(new HummerDispatch.RunOutActionVisitor() {
            @Override
            public void visit() {
                synchronized (mHummerListeners) {
                    for (HMR.HummerListener l : mHummerListeners) {
                        // Both state ints are ordinals into HMR.ConnectionState; for example, 0
                        // selects the first declared constant. The lookup is repeated for each
                        // listener and gives the same result every time.
                        HMR.ConnectionState oldState = HMR.ConnectionState.values()[notify.getOldState()];
                        HMR.ConnectionState newState = HMR.ConnectionState.values()[notify.getNewState()];
                        l.onConnectionStateChanged(oldState, newState, notify.getReason());
                    }
                }
            }
        });
    }

    /**
     * 配置 tokenProvider
     */
    public static void setTokenProvider(TokenProvider tokenProvider) {
        // This is a plain static write; the next token-expiry notification reads whatever provider
        // is set at that moment.
        mTokenProvider = tokenProvider;
    }

    /**
     * Token 过期时，尝试通过 tokenProvider 获取新 token 刷新，失败则通知监听者
     */
    private void handleTokenExpired(final Error err) {
        // There are three outcomes. With no provider, or a null or empty token, listeners are told
        // at once. Otherwise a refresh is attempted, and listeners are told only if that refresh
        // fails.
        if (mTokenProvider != null) {
            // The provider is called directly inside the notification handling, keyed by the
            // current user's id from HMR.getMe().
            byte[] token = mTokenProvider.getToken(HMR.getMe().getId());
            if (token != null && token.length > 0) {
                // The provider's bytes are sent unchanged (event 205). On success, listeners are
                // not told about the expiry at all; only a failed refresh falls back to notifying
                // them.
                refreshToken1(token, new HMR.Completion() {
                    @Override
                    public void onSuccess() {
                        Log.i(TAG, "refreshToken1 succeed by tokenProvider!");
                    }

                    @Override
                    public void onFailed(Error refreshErr) {
                        // refreshErr is ignored; listeners only ever hear about the original
                        // expiry error.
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

    private void handleRefreshTokenCallback(byte[] data) {
        // Skips decoding when no refresh is pending. If the id matches nothing, a null completion
        // is passed on.
        if (!mRefreshTokenCompletions.isEmpty()) {
            NotifyHummerRefreshToken notify = new NotifyHummerRefreshToken();
            notify.unmarshall(data);
            HummerNotification.HummerRefreshToken callback = (HummerNotification.HummerRefreshToken) notify.get();
            RequestId requestId = new RequestId(callback.getRequestId());
            HMRCompletion completion = mRefreshTokenCompletions.remove(requestId);
            HummerDispatch.dispatchCompletion(completion, callback.getCode(), callback.getDesc());
        }
    }

    private void handleRefreshToken1Callback(byte[] data) {
        // This handler is identical to handleRefreshTokenCallback. Both decode the same layout and
        // remove from the shared refresh map, so either reply type finds any pending refresh.
        if (!mRefreshTokenCompletions.isEmpty()) {
            NotifyHummerRefreshToken notify = new NotifyHummerRefreshToken();
            notify.unmarshall(data);
            HummerNotification.HummerRefreshToken callback = (HummerNotification.HummerRefreshToken) notify.get();
            RequestId requestId = new RequestId(callback.getRequestId());
            HMRCompletion completion = mRefreshTokenCompletions.remove(requestId);
            HummerDispatch.dispatchCompletion(completion, callback.getCode(), callback.getDesc());
        }
    }

    private void handleTokenWillExpired(byte[] data) {
        // The payload is never read; only onHummerTokenWillExpired is fired, through runOutAction.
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
     * 发送P2P消息回调
     *
     * @param data
     */
    private void handleOnSendP2PMessage(byte[] data) {
        // Uses the generic callback layout (request id, code, description) rather than a local
        // decoder.
        HummerNotification.NotifyBaseCallback notify = new HummerNotification.NotifyBaseCallback();
        notify.unmarshall(data);
        HummerNotification.BaseCallback callback = notify.get();
        RequestId requestId = new RequestId(callback.getRequestId());
        // When sendP2PMessage was given no completion, nothing was stored, and remove returns null
        // here.
        HMRCompletion completion = HUMMER_ENGINE_COMPLETIONS.remove(requestId);
        HummerDispatch.dispatchCompletion(completion, callback.getCode(), callback.getDesc());
        // The time since the request was made is looked up by its id.
        HMRContext.report("HMRSendP2PMessage", callback.getRequestId(), callback.getCode());
    }

    /**
     * 获取用户在线状态回调
     *
     * @param data
     */
    private void handleFetchUserOnlineStatus(byte[] data) {
        HummerNotification.NotifyOnFetchUserOnlineStatus notify = new HummerNotification.NotifyOnFetchUserOnlineStatus();
        notify.unmarshall(data);
        HummerNotification.OnFetchUserOnlineStatus result = notify.get();
        RequestId requestId = new RequestId(result.getRequestId());
        HMRCompletionArg<Set<UserOnlineStatus>> completion = FETCH_USER_ONLINE_STATUS_COMPLETIONS.remove(requestId);
        // The decoded status set is handed to the completion together with the code and
        // description.
        HummerDispatch.dispatchCompletion(completion, result.getStatus(), result.getCode(), result.getDesc());
        HMRContext.report("HMRFetchUserOnlineStatus", result.getRequestId(), result.getCode());
    }

    /**
     * 处理收到的 P2P 消息，将文本消息分发给监听者
     *
     * @param data
     */
    private void handleOnP2PMessageReceived(byte[] data) {
        final HummerNotification.NotifyOnP2PMessageReceived notify = new HummerNotification.NotifyOnP2PMessageReceived();
        notify.unmarshall(data);
        final HummerNotification.OnP2PMessageReceived received = notify.get();
        // A reply with no message is logged and dropped, and no listener is called.
        if (received.getBaseMessage() == null) {
            Log.e(TAG, "handleOnP2PMessageReceived | message is null");
            return;
        }

        HummerDispatch.runOutAction(new HummerDispatch.RunOutActionVisitor() {
            @Override
            public void visit() {
                synchronized (mHummerListeners) {
                    for (HMR.HummerListener l : mHummerListeners) {
                        // Only TextMessage instances reach listeners; any other message type is
                        // skipped without a log line.
                        if (received.getBaseMessage() instanceof TextMessage) {
                            l.onP2PTextMessageReceived(received.getUser(), (TextMessage) received.getBaseMessage());
                        }
                    }
                }
            }
        });
    }

    public void handleLogCallback(final byte[] data) {
        // Decoding happens inside the visitor, so whatever error handling runLogDirectAction
        // applies also covers unmarshall failures. This method is public and is not reached
        // through handleNotify.
        HummerDispatch.runLogDirectAction(new HummerDispatch.RunOutActionVisitor() {

            @Override
            public void visit() {
                NotifyHummerLogCallback notify = new NotifyHummerLogCallback();
                notify.unmarshall(data);
                HummerNotification.HummerLogCallback callback = (HummerNotification.HummerLogCallback) notify.get();
                HummerLog.instance().logCallback(callback.getLevel(), callback.getLog());
            }
        });
    }

    /**
     * Internal hook for kick-out results, kept separate from the public HMR listeners.
     */
    public interface KickOutHandler {
        void onHummerKickedResult(Error result);
    }

    private void handleHummerKicked(final int code, final String reason) {
        // Kick-out handlers are called inline and finish before the public onForceoutOffline calls
        // are posted through runOutAction.
        synchronized (mKickOutHandler) {
            for (KickOutHandler l : mKickOutHandler) {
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
     * 登录 HMR 平台
     *
     * @param requestId
     * @param uid
     * @param region
     * @param token
     * @param completion
     */
    public static long login(RequestId requestId
            , long uid
            , String region
            , byte[] token
            , HMR.Completion completion) {
        // The wrapper is built before the checks so that an early rejection fails through the same
        // completion path as a native reply.
        HMRCompletion c = new HMRCompletion(requestId, completion);
        // A login that starts while closing or closed, or whose request id is no longer the
        // current context, fails with BAD_USER_ERROR and returns 0 without reaching native code.
        // For example, a logout that begins after this login was issued causes it to fail here.
        if (HMR.getState() == HMR.State.Closing
                || HMR.getState() == HMR.State.Closed
                || !HMRContext.isCurrentContext(requestId)) {
            Log.i(TAG, Trace.method("login2").msg("Terminal by logout")
                    .info("state", HMR.getState())
                    .info("currentContext", HMRContext.contextId == null ? 0 : HMRContext.contextId.getId())
                    .info("requestId", requestId.getId()));
            CompletionUtils.dispatchFailure(c, new Error(ErrorEnum.BAD_USER_ERROR, "Terminal by logout"));
            return 0;
        }
        // The completion is stored before the native call, so a reply that arrives quickly still
        // finds it.
        mLoginCompletions.put(requestId, c);
        return HummerNative.login(requestId.getId(), uid, region, token, hummerOptions);
    }

    /**
     * 登出 HMR 平台
     *
     * @param requestId
     * @param completion
     */
    public static long logout(RequestId requestId
            , HMR.Completion completion) {
        // Unlike the refresh methods, the wrapper is stored even when completion is null.
        HMRCompletion c = new HMRCompletion(requestId, completion);
        mLogoutCompletions.put(requestId, c);
        return HummerNative.logout(requestId.getId());
    }

    /**
     * 获取 SDK 版本号
     *
     * @return
     */
    public static String getSdkVersion() {
        return HummerNative.getSdkVersion();
    }

    /**
     * 获取唯一的 UUID
     *
     * @return
     */
    public static String makeUUID() {
        return HummerNative.makeUUID();
    }

    public static long getSyncTs() {
        return HummerNative.getSyncTs();
    }

    /**
     * 获取连接状态
     *
     * @return
     */
    public static HMR.ConnectionState getConnectionState() {
        // A fresh request id is generated only to pass to getState. The int returned is used as a
        // ConnectionState ordinal.
        RequestId requestId = new RequestId(RequestIdBuilder.generateRequestId());
        int state = HummerNative.getState(requestId.getId());
        return HMR.ConnectionState.values()[state];
    }

    /**
     * 更新 Token
     *
     * @param token
     * @param completion
     */
    public static long refreshToken(String token, HMR.Completion completion) {
        // The id comes from RequestIdBuilder, not HMRContext. The completion is stored only when
        // it is non-null, so a null completion's reply is dropped.
        RequestId requestId = new RequestId(RequestIdBuilder.generateRequestId());
        if (completion != null) {
            HMRCompletion c = new HMRCompletion(requestId, completion);
            mRefreshTokenCompletions.put(requestId, c);
        }
        return HummerNative.refreshToken(requestId.getId(), token, hummerOptions);
    }

    public static long refreshToken1(String token, HMR.Completion completion) {
        RequestId requestId = new RequestId(RequestIdBuilder.generateRequestId());
        if (completion != null) {
            HMRCompletion c = new HMRCompletion(requestId, completion);
            mRefreshTokenCompletions.put(requestId, c);
        }
        return HummerNative.refreshToken1(requestId.getId(), token, hummerOptions);
    }

    /**
     * This is the byte-array variant used by handleTokenExpired; it follows the same storage rule
     * as the String variant.
     */
    public static long refreshToken1(byte[] token, HMR.Completion completion) {
        RequestId requestId = new RequestId(RequestIdBuilder.generateRequestId());
        if (completion != null) {
            HMRCompletion c = new HMRCompletion(requestId, completion);
            mRefreshTokenCompletions.put(requestId, c);
        }
        return HummerNative.refreshToken1(requestId.getId(), token, hummerOptions);
    }

    /**
     * 生成文本消息
     *
     * @param text
     * @return TextMessage 创建成功后的文本消息对象。
     */
    public static TextMessage createTextMessage(String text) {
        return HummerNative.nativeCreateTextMessage(text);
    }

    /**
     * 发送 P2P 消息
     *
     * @param receiver
     * @param message
     * @param options
     * @param completion
     */
    public static void sendP2PMessage(User receiver, BaseMessage message, P2PMessageOptions options, HMR.Completion completion) {
        // The id comes from HMRContext here, unlike the refresh methods.
        RequestId requestId = HMRContext.createRequestId();
        HMRCompletion c = new HMRCompletion(requestId, completion);
        // A null receiver or a negative id fails before anything is stored or sent; an id of 0
        // passes.
        if (null == receiver || receiver.getId() < 0) {
            CompletionUtils.dispatchFailure(c, new Error(ErrorEnum.INVALID_PARAMETER, "Invalid Uid"));
            return;
        }
        // Without a completion nothing is stored, so the later reply in handleOnSendP2PMessage
        // finds no entry.
        if (completion != null)
            HUMMER_ENGINE_COMPLETIONS.put(requestId, c);
        HummerNative.sdkProcess(new HummerEvent.EventSentP2PMessage(requestId.getId(), receiver, options, message));
    }

    /**
     * 获取用户在线状态
     *
     * @param users
     * @param completion
     */
    public static void fetchUserOnlineStatus(Set<User> users, HMR.CompletionArg<Set<UserOnlineStatus>> completion) {
        RequestId requestId = HMRContext.createRequestId();
        HMRCompletionArg<Set<UserOnlineStatus>> c = new HMRCompletionArg<>(requestId, completion);
        // One null or negative-id user fails the whole request. An empty set passes the loop and
        // is sent to native unchanged.
        for (User user : users) {
            if (null == user || user.getId() < 0) {
                CompletionUtils.dispatchFailure(c, new Error(ErrorEnum.INVALID_PARAMETER, "Invalid Uid"));
                return;
            }
        }
        if (completion != null)
            FETCH_USER_ONLINE_STATUS_COMPLETIONS.put(requestId, c);
        HummerNative.sdkProcess(new HummerEvent.EventFetchUserOnlineStatus(requestId.getId(), users));
    }

    /**
     * 增加 Token 过期监听器
     *
     * @param listener
     */
    public static void addTokenInvalidListener(HMR.TokenInvalidListener listener) {
        // Null is ignored, and adding the same listener twice leaves a single entry.
        if (listener != null) {
            synchronized (mTokenInvalidListeners) {
                mTokenInvalidListeners.add(listener);
            }
        }
    }

    /**
     * 移除 Token 过期监听器
     *
     * @param listener
     */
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

    public static void setHummerOptions(HummerOptions options) {
        // The new options apply to later login and refresh calls. init reads only the
        // delegate-mode flag, and only until an init succeeds.
        hummerOptions = options;
        // The fetch strategy is pushed to native only when present; otherwise the native side
        // keeps its current strategy.
        if (options != null && options.getFetchStrategy() != null) {
            HummerNative.setFetchStrategy(options.getFetchStrategy());
        }
    }
}
