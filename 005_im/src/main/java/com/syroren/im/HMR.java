/*
 * Provides the SDK's static entry point: one-time init, opening and closing a user session, state
 * and listener registration, token refresh, logging settings, and pass-through messaging calls. A
 * session moves through the State enum. Init moves it from Unavailable to Closed, open goes
 * through Opening to Opened, and close goes through Closing to Closed. A failure while opening
 * services or logging in, a kick-out, or a failed deprecated refreshToken drops it straight back
 * to Closed. Static fields me, state and mTokenProvider, together with HMRContext, hold the shared
 * session data, and open and close do their checks and changes inside tasks posted to
 * HMRContext.work. Every state change goes through setHummerState, which pushes it to the
 * registered StateListeners.
 */
package com.syroren.im;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syroren.im._internals.bridge.helper.HummerEngine;
import com.syroren.im._internals.log.HummerLog;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.utility.DispatchQueue;
import com.syroren.im._internals.utility.HMRCompletion;
import com.syroren.im._internals.utility.HMRContext;
import com.syroren.im._internals.utility.RequestIdBuilder;
import com.syroren.im._internals.utility.ServiceProvider;
import com.syroren.im.model.RequestId;
import com.syroren.im.model.auth.TokenProvider;
import com.syroren.im.model.completion.OnFailure;
import com.syroren.im.model.completion.OnSuccess;
import com.syroren.im.model.id.Identifiable;
import com.syroren.im.model.id.User;
import com.syroren.im.model.message.BaseMessage;
import com.syroren.im.model.message.P2PMessageOptions;
import com.syroren.im.model.message.TextMessage;
import com.syroren.im.model.option.HummerOptions;
import com.syroren.im.model.user.UserOnlineStatus;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import static com.syroren.im._internals.log.Trace.method;
import static com.syroren.im._internals.utility.CompletionUtils.dispatchFailure;
import static com.syroren.im._internals.utility.CompletionUtils.dispatchSuccess;

/**
 * Static-only facade: the private constructor blocks instances, and all session data sits in
 * static fields, so only one session exists at a time.
 */
public final class HMR {
    private HMR() {
    }

    /**
     * True once init has stored an app id in HMRContext or the state has left Unavailable. Init
     * uses it to reject a second call. Open, close and the refresh methods that take a completion
     * refuse to run until it holds.
     */
    private static boolean isInitialized() {
        return HMRContext.appId != null || state != State.Unavailable;
    }

    /**
     * Same steps as init(Context, long), but it also tells the engine whether a provider was
     * given. It keeps the provider both here, for the deprecated open that reads it, and in the
     * engine. The application context is held only through a WeakReference.
     */
    @Deprecated
    public static void init(@NonNull Context appContext, long appId, @Nullable TokenProvider tokenProvider) {
        long curTime = HMRContext.getCurrentTime();
        // A repeated init returns here without calling reportReturnCode, so only the first,
        // successful init is reported.
        if (isInitialized()) {
            Log.e(TAG, method("init").info("Hummer already been initialized!", ""));
            return;
        }
        HMRContext.appId = appId;
        HMRContext.appContext = new WeakReference<>(appContext.getApplicationContext());
        HummerEngine.getInstance().init(appId, tokenProvider == null);

        mTokenProvider = tokenProvider;
        HummerEngine.setTokenProvider(tokenProvider);

        // Services load after the engine is set up and before the state turns Closed; reaching
        // Closed is what lets open pass its duplicate-session check.
        ServiceProvider.loadServicesIfNeeded("com.syroren.im");
        // Listeners registered before init receive the pair (Unavailable, Closed).
        setHummerState(State.Closed);
        HMRContext.reportReturnCode("HMRInitWithTokenProvider", curTime);
    }

    public static void init(@NonNull Context appContext, long appId) {
        Log.i(TAG, "[start] init appId: " + appId);
        long curTime = HMRContext.getCurrentTime();
        if (isInitialized()) {
            Log.e(TAG, method("init").info("Hummer already been initialized!", ""));
            return;
        }
        HMRContext.appId = appId;
        HMRContext.appContext = new WeakReference<>(appContext.getApplicationContext());
        HummerEngine.getInstance().init(appId);

        ServiceProvider.loadServicesIfNeeded("com.syroren.im");
        setHummerState(State.Closed);
        HMRContext.reportReturnCode("HMRInit", curTime);
        Log.i(TAG, "[end] init appId: " + appId);
    }

    public static void setHummerOptions(@NonNull HummerOptions options) {
        Log.i(TAG, method("setHummerOptions").msg(options));
        // Guards callers that ignore the @NonNull hint: a null options object is logged and
        // dropped without reaching the engine.
        if (options == null) {
            return;
        }
        HummerEngine.setHummerOptions(options);
    }

    @Deprecated
    public static void open(long uid, @NonNull String region, @Nullable Set<String> tags, @Nullable Completion completion) {
        byte[] token = new byte[0];
        // A missing provider, or a null or empty token from it, leaves the token empty, and an
        // empty byte array is then passed to login. The provider's bytes go to login unchanged.
        if (mTokenProvider != null) {
            byte[] tokenBytes = mTokenProvider.getToken(uid);
            if (tokenBytes != null && tokenBytes.length > 0)
                token = tokenBytes;
        }

        doOpen(uid, region, token, completion,"HMROpen");
    }

    /**
     * Replaces the engine's provider first, then reads the token for uid the same way as the
     * provider-less overload. A null provider, or a null or empty result, gives an empty byte
     * array.
     */
    @Deprecated
    public static void open(long uid, @NonNull String region, @Nullable Set<String> tags, @Nullable TokenProvider provider, @Nullable Completion completion) {
        HummerEngine.setTokenProvider(provider);
        byte[] token = new byte[0];
        if (provider != null){
            byte[] bytes = provider.getToken(uid);
            if(bytes != null && bytes.length > 0) {
                token = bytes;
            }
        }
        doOpen(uid, region, token, completion,"HMROpenWithTokenProvider");
    }

    @Deprecated
    public static void open(long uid, @NonNull String region, @Nullable Set<String> tags, @NonNull String token, @Nullable Completion completion) {
        // String tokens become bytes through String.getBytes() with the platform default charset.
        // A null token throws here, on the caller's thread, before any task is queued.
        doOpen(uid, region, token.getBytes(), completion,"HMROpenWithToken");
    }

    /**
     * Current string-token entry point; it reports under the same name, HMROpenWithToken, as the
     * deprecated overload with tags.
     */
    public static void open(long uid, @NonNull String region, @NonNull String token, @Nullable Completion completion) {
        Log.i(TAG, "HMROpenWithToken open uid: " + uid + ", region: " + region);
        doOpen(uid, region, token.getBytes(), completion,"HMROpenWithToken");
    }

    /**
     * Shared failure path for the two asynchronous open stages. It resets the session to Closed
     * before reporting, so state listeners are told before the caller's failure callback runs.
     */
    private static void doOpenFailed(HMRCompletion completion, String funcName, long start, Error error) {
        hummerStateToClosed();
        HMRContext.reportReturnCode(funcName, start, error);
        dispatchFailure(completion, error);
    }

    /**
     * Only the token length is logged. A null array throws on token.length before anything is
     * queued.
     */
    public static void open(long uid, @NonNull String region, @NonNull byte[] token, @Nullable Completion completion) {
        Log.i(TAG, "HMROpenWithByteToken open uid: " + uid + ", region: " + region + ", token size: " + token.length);
        doOpen(uid, region, token, completion, "HMROpenWithByteToken");
    }

    /**
     * Builds a fresh request id and wraps the caller's completion, then does every check and state
     * change in a task on HMRContext.work, so this method returns before any result. The result
     * reaches the caller only through hmrCompletion, via dispatchSuccess or dispatchFailure. The
     * start time is taken on the calling thread, so reported timing includes the time the task
     * waits in the queue.
     */
    private static void doOpen(long uid, String region, byte[] token, Completion completion, String funcName) {
        long start = HMRContext.getCurrentTime();
        RequestId requestId = new RequestId(RequestIdBuilder.generateRequestId());
        Log.i(TAG, method("open").msg("open sdk").info("uid", uid).info("rid", requestId.getId()));
        HMRCompletion hmrCompletion = new HMRCompletion(requestId, completion);
        HMRContext.work.async(new Runnable() {
            @Override
            public void run() {
                // The checks run in order, and each early return leaves state and me untouched.
                // Example: after init, uid -1 fails with INVALID_PARAMETER while the state stays
                // Closed, and uid 0 passes this check.
                if (!isInitialized()) {
                    dispatchFailure(hmrCompletion, new Error(ErrorEnum.UNINITIALIZED_EXCEPTION, "The Hummer SDK has not been initialized, please call 'HMR.init' firstly"));
                    return;
                }

                if (uid < 0) {
                    dispatchFailure(hmrCompletion, new Error(ErrorEnum.INVALID_PARAMETER, "Invalid Uid"));
                    return;
                }

                // 防止重复open
                if (me != null || getState() != State.Closed) {
                    // Only a Closed state with no current user may open. Opening and Opened get
                    // the duplicate-login message, and Closing gets the wait message instead.
                    // getState is called here, so these reads are reported too.
                    String eMessage = "[P]Duplicate call login, please logout first";
                    if (getState() == State.Closing) {
                        eMessage = "[P]Please wait close finished";
                    }
                    dispatchFailure(hmrCompletion, new Error(ErrorEnum.BAD_USER_ERROR, eMessage));
                    return;
                }

                // From here on the session counts as taken. The kick-out handler, Opening, me,
                // region and contextId are all set before services open, so any later open task
                // sees me set and fails the duplicate check.
                HummerEngine.addKickOutHandler(KICK_OUT_HANDLER);
                setHummerState(State.Opening);
                me = new User(uid);
                HMRContext.region = region;
                // contextId takes this open's request id; close clears it again.
                HMRContext.contextId = hmrCompletion.getRequestId();
                Log.i(TAG,method("open").msg("open sdk, do it"));
                // Services open first, through a separate HMRCompletion that carries the same
                // request id but no caller callback. Login runs only after they succeed, so a
                // service failure never reaches the engine login.
                ServiceProvider.openServices(new HMRCompletion(hmrCompletion.getRequestId())
                        .onSuccess(new OnSuccess() {
                            @Override
                            public void onSuccess() {
                                // Wraps the login result. Success moves to Opened and reports
                                // under the overload's name, for example HMROpenWithByteToken.
                                // Failure goes through doOpenFailed, like a service failure.
                                Completion completionWrap = new Completion() {
                                    @Override
                                    public void onSuccess() {
                                        setHummerState(State.Opened);
                                        HMRContext.reportReturnCode(funcName, start);
                                        dispatchSuccess(hmrCompletion);
                                    }

                                    @Override
                                    public void onFailed(Error error) {
                                        doOpenFailed(hmrCompletion, funcName, start, error);
                                    }
                                };
                                HummerEngine.login(hmrCompletion.getRequestId(), uid, region, token, completionWrap);
                            }
                        }).onFailure(new OnFailure() {
                        @Override
                        public void onFailure(Error error) {
                            doOpenFailed(hmrCompletion, funcName, start, error);
                        }
                    }));
            }
        });
    }

    /**
     * Close does not check the current state. Even from Closed it passes through Closing and then
     * Closed, and listeners are notified each time. Once past the init check, every path ends in
     * Closed.
     */
    public static void close(@Nullable Completion completion) {
        long start = HMRContext.getCurrentTime();
        RequestId requestId = new RequestId(RequestIdBuilder.generateRequestId());
        Log.i(TAG, method("close").msg("user close").info("rid", requestId.getId()));

        HMRCompletion hmrCompletion = new HMRCompletion(requestId, completion);
        HMRContext.work.async(new Runnable() {
            @Override
            public void run() {
                // Unlike open, an uninitialized close also reports the failure code to
                // reportReturnCode.
                if (!isInitialized()) {
                    dispatchFailure(hmrCompletion, new Error(ErrorEnum.UNINITIALIZED_EXCEPTION, "The Hummer SDK has not been initialized, please call 'HMR.init' firstly"));
                    HMRContext.reportReturnCode("HMRClose", start, ErrorEnum.UNINITIALIZED_EXCEPTION.getCode());
                    return;
                }
                // Local session data is cleared and the kick-out handler removed before services
                // close and logout starts. This means getMe returns null as soon as close begins
                // its task.
                setHummerState(State.Closing);
                me = null;
                HMRContext.region = null;
                HMRContext.contextId = null;

                HummerEngine.removeKickOutHandler(KICK_OUT_HANDLER);

                ServiceProvider.closeServices();
                // Logout success and failure both set Closed; they differ only in the report and
                // in which caller callback runs.
                HummerEngine.logout(hmrCompletion.getRequestId(), new Completion() {
                    @Override
                    public void onSuccess() {
                        setHummerState(State.Closed);
                        HMRContext.reportReturnCode("HMRClose", start);
                        dispatchSuccess(hmrCompletion);
                    }

                    @Override
                    public void onFailed(Error error) {
                        setHummerState(State.Closed);
                        HMRContext.reportReturnCode("HMRClose", start, error);
                        dispatchFailure(hmrCompletion, error);
                    }
                });
            }
        });
    }

    /**
     * Lookup goes entirely to ServiceProvider.get with the requested class; no init or state check
     * is made here.
     */
    public static <Service> Service getService(@NonNull Class<Service> serviceClass) {
        return ServiceProvider.get(serviceClass);
    }

    // <editor-fold desc="防踢并开放给业务方引导用户重新登录">
    public enum TokenInvalidCode {
        /**
         * The only constant; getCode returns its number unchanged.
         */
        EXPIRED (2003);

        private int code;
        TokenInvalidCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Instances are stored by HummerEngine, not by this class; see addTokenInvalidListener.
     */
    public interface TokenInvalidListener {
        @Deprecated
        void onHummerTokenInvalid(TokenInvalidCode code, String message);

        void onHummerPreviousTokenExpired();
    }

    /**
     * One shared instance, so open adds and close removes the same object. On a kick-out it only
     * resets local state through hummerStateToClosed.
     */
    private static final HummerEngine.KickOutHandler KICK_OUT_HANDLER = new HummerEngine.KickOutHandler() {
        @Override
        public void onHummerKickedResult(Error error) {
            hummerStateToClosed();
        }
    };

    /**
     * Clears the user and region, then moves to Closed, which notifies listeners and lets a later
     * open pass its duplicate check.
     */
    private  static void  hummerStateToClosed() {
        me = null;
        HMRContext.region = null;
        setHummerState(State.Closed);
    }
    // </editor-fold>

    // <editor-fold desc="HMR State">
    private static State state = State.Unavailable;
    /**
     * Each read is reported to reportReturnCode, including the reads doOpen makes during its
     * duplicate check.
     */
    public static State getState() {
        HMRContext.reportReturnCode("HMRGetState", HMRContext.getCurrentTime());
        return state;
    }

    /**
     * Unavailable holds only until init; after that the state moves among the other four values.
     */
    public enum State {
        Unavailable, Opening, Opened, Closing, Closed
    }
    // </editor-fold>

    // <editor-fold desc="HMR State Listener">
    public interface StateListener {
        void onUpdateHummerState(State from, State to);
    }

    /**
     * CopyOnWriteArraySet ignores a duplicate add, so a listener registered twice is notified
     * once. The synchronized blocks on the same set also keep add and remove from overlapping a
     * notify loop.
     */
    private static final CopyOnWriteArraySet<StateListener> mStateListeners = new CopyOnWriteArraySet<StateListener>();

    /**
     * Right after adding, setHummerState(null) notifies with the current state as both from and
     * to, for example (Closed, Closed) after init. Every registered listener receives this pair,
     * not only the new one.
     */
    public static void addStateListener(@NonNull StateListener listener) {
        HMRContext.reportReturnCode("HMRAddStateListener", HMRContext.getCurrentTime());
        if (listener != null) {
            synchronized (mStateListeners) {
                mStateListeners.add(listener);
            }
            setHummerState(null);
        }
    }

    public static void removeStateListener(@NonNull StateListener listener) {
        HMRContext.reportReturnCode("HMRRemoveStateListener", HMRContext.getCurrentTime());
        if (listener != null) {
            synchronized (mStateListeners) {
                mStateListeners.remove(listener);
            }
        }
    }

    /**
     * The only writer of state. A null argument leaves state unchanged but still notifies, which
     * addStateListener uses to replay the current value. A non-null value is stored before
     * notifying, so getState inside a listener already returns it.
     */
    private static void setHummerState(@Nullable State state) {
        final State from = HMR.state;
        if (state != null) {
            HMR.state = state;
        }
        final State to = HMR.state;
        notifyUpdateHummerState(from, to);
    }

    /**
     * Hands the listener loop to DispatchQueue.main.sync. from and to are fixed by the caller, so
     * every listener in one pass sees the same pair.
     */
    private static void notifyUpdateHummerState(final State from, final State to) {
        DispatchQueue.main.sync(new Runnable() {
            @Override
            public void run() {
                synchronized (mStateListeners) {
                    for (StateListener l : mStateListeners) {
                        l.onUpdateHummerState(from, to);
                    }
                }
            }
        });
    }
    // </editor-fold>

    public static void addTokenInvalidListener(@NonNull  TokenInvalidListener listener) {
        // Registration lives in HummerEngine; this method only times the call and reports it.
        long start = HMRContext.getCurrentTime();
        HummerEngine.addTokenInvalidListener(listener);
        HMRContext.reportReturnCode("HMRAddTokenInvalidListener", start);
    }

    public static void removeTokenInvalidListener(@NonNull TokenInvalidListener listener) {
        long start = HMRContext.getCurrentTime();
        HummerEngine.removeTokenInvalidListener(listener);
        HMRContext.reportReturnCode("HMRRemoveTokenInvalidListener", start);
    }

    // <editor-fold desc = "Hummer listener">
    public interface HummerListener {
        /**
         * 蜂鸟自研单条消息受到推送后的回调
         * @param user 指代消息的发送者
         * @param textMessage 消息实体
         *                    若客户端有业务标准协议，可以将消息序列化为 Json String 或者其他格式使用（任应用层协议选择）
         */
        void onP2PTextMessageReceived(User user, TextMessage textMessage);

        /**
         * 通用的连接状态回调
         * @param reason 连接状态变化原因，该处是字符串
         */
        void onConnectionStateChanged(ConnectionState from, ConnectionState to, String reason);

        void onHummerTokenWillExpired();

        void onForceoutOffline(int code, String message);
    }

    public static void addHummerListener(@NonNull HummerListener listener) {
        long start = HMRContext.getCurrentTime();
        // Same pattern as the token listener: storage and dispatch belong to HummerEngine.
        HummerEngine.addHummerListener(listener);
        HMRContext.reportReturnCode("HMRAddHummerListener", start);
    }

    public static void removeHummerListener(@NonNull HummerListener listener) {
        long start = HMRContext.getCurrentTime();
        HummerEngine.removeHummerListener(listener);
        HMRContext.reportReturnCode("HMRRemoveHummerListener", start);
    }

    public enum ConnectionState {
        Unavailable,
        Disconnected,
        Connecting,
        Reconnecting,
        Connected,
    }

    /**
     * Read from the engine on every call; unlike State, this value is not kept in this class.
     */
    public static ConnectionState getConnectionState() {
        long start = HMRContext.getCurrentTime();
        ConnectionState state = HummerEngine.getConnectionState();
        HMRContext.reportReturnCode("HMRGetConnectionState", start);
        return state;
    }
    // </editor-fold>

    @SuppressWarnings("ConstantConditions")
    public static String getVersion() {
        long start = HMRContext.getCurrentTime();
        // The version string comes from the engine, and the call is timed like the others.
        String version = HummerEngine.getSdkVersion();
        HMRContext.reportReturnCode("HMRGetVersion", start);
        return version;
    }

    /**
     * Result callback for open, close, the refresh methods and sendP2PMessage. Open and close wrap
     * it in HMRCompletion and deliver it through dispatchSuccess or dispatchFailure.
     */
    public interface Completion {
        void onSuccess();
        void onFailed(Error error);
    }

    /**
     * Single-result variant; fetchUserOnlineStatus uses it with a set of statuses.
     */
    public interface CompletionArg<Argument> {
        void onSuccess(Argument arg);
        void onFailed(Error error);
    }

    public interface CompletionArgs<Argument1, Argument2> {
        void onSuccess(Argument1 argument1, Argument2 argument2);
        void onFailed(Error error);
    }

    /**
     * Set by open before services open. It is cleared by close, by a failed open stage, by a
     * kick-out and by a failed deprecated refresh. Non-null means a session is taken, even while
     * it is still Opening.
     */
    private static User me = null;
    /**
     * Set only by the deprecated init and read only by the deprecated open overload that takes no
     * provider argument.
     */
    private static TokenProvider mTokenProvider = null;

    /**
     * Returns the user as soon as the open task starts, before login has succeeded.
     */
    public static User getMe() {
        return me;
    }

    /**
     * Compares against the current user through Identifiable.equals; me is null before open and
     * after close.
     */
    public static boolean isMe(Identifiable user) {
        return Identifiable.equals(me, user);
    }

    private static final String TAG = "HMR";

    /**
     * Makes no init check and takes no caller callback. The engine result is only reported, and a
     * failure drops the session to Closed, the same way a kick-out does.
     */
    @Deprecated
    public static void refreshToken(@NonNull String newToken) {
        long start = HMRContext.getCurrentTime();
        Completion completion = new Completion() {
            @Override
            public void onSuccess() {
                HMRContext.reportReturnCode("HMRRefreshToken", start);
            }

            @Override
            public void onFailed(Error err) {
                hummerStateToClosed();
                HMRContext.reportReturnCode("HMRRefreshToken", start, err);
            }
        };
        HummerEngine.refreshToken(newToken, completion);
    }

    /**
     * Rejects an uninitialized call through hmrCompletion. Engine results instead go to the
     * caller's completion directly, after a null check, without dispatchSuccess or
     * dispatchFailure. A failure resets the session to Closed before the callback runs. Only the
     * token's length is logged.
     */
    @Deprecated
    public static void refreshToken(@NonNull String newToken, @Nullable Completion completion) {
        Log.i(TAG, "HMRRefreshTokenWithCompletionrefreshToken: " + newToken.length());
        long start = HMRContext.getCurrentTime();
        RequestId requestId = new RequestId(RequestIdBuilder.generateRequestId());
        HMRCompletion hmrCompletion = new HMRCompletion(requestId, completion);
        if (!isInitialized()) {
            dispatchFailure(hmrCompletion, new Error(ErrorEnum.UNINITIALIZED_EXCEPTION, "The Hummer SDK has not been initialized, please call 'HMR.init' firstly"));
            return;
        }

        Completion completionWrap = new Completion() {
            @Override
            public void onSuccess() {
                HMRContext.reportReturnCode("HMRRefreshTokenWithCompletion", start);
                if (completion != null) {
                    completion.onSuccess();
                }
            }

            @Override
            public void onFailed(Error err) {
                hummerStateToClosed();
                HMRContext.reportReturnCode("HMRRefreshTokenWithCompletion", start, err);
                if (completion != null) {
                    completion.onFailed(err);
                }
            }
        };
        HummerEngine.refreshToken(newToken, completionWrap);
    }

    /**
     * Same shape as the deprecated refresh with completion, except that a failure leaves state and
     * me as they were and the engine's refreshToken1 is used.
     */
    public static void refreshToken1(@NonNull String newToken, @Nullable Completion completion) {
        Log.i(TAG, "HMRRefreshToken1refreshToken: " + newToken.length());
        long start = HMRContext.getCurrentTime();
        RequestId requestId = new RequestId(RequestIdBuilder.generateRequestId());
        HMRCompletion hmrCompletion = new HMRCompletion(requestId, completion);
        if (!isInitialized()) {
            dispatchFailure(hmrCompletion, new Error(ErrorEnum.UNINITIALIZED_EXCEPTION, "The Hummer SDK has not been initialized, please call 'HMR.init' firstly"));
            return;
        }

        Completion completionWrap = new Completion() {
            @Override
            public void onSuccess() {
                HMRContext.reportReturnCode("HMRRefreshToken1", start);
                if (completion != null) {
                    completion.onSuccess();
                }
            }

            @Override
            public void onFailed(Error err) {
                HMRContext.reportReturnCode("HMRRefreshToken1", start, err);
                if (completion != null) {
                    completion.onFailed(err);
                }
            }
        };
        HummerEngine.refreshToken1(newToken, completionWrap);
    }

    /**
     * Byte-array form of refreshToken1. It passes newToken on to the engine and differs only in
     * the report name and the logged length.
     */
    public static void refreshToken1(@NonNull byte[] newToken, @Nullable Completion completion) {
        Log.i(TAG, "HMRRefreshByteToken1refreshToken: " + newToken.length);
        long start = HMRContext.getCurrentTime();
        RequestId requestId = new RequestId(RequestIdBuilder.generateRequestId());
        HMRCompletion hmrCompletion = new HMRCompletion(requestId, completion);
        if (!isInitialized()) {
            dispatchFailure(hmrCompletion, new Error(ErrorEnum.UNINITIALIZED_EXCEPTION, "The Hummer SDK has not been initialized, please call 'HMR.init' firstly"));
            return;
        }

        Completion completionWrap = new Completion() {
            @Override
            public void onSuccess() {
                HMRContext.reportReturnCode("HMRRefreshByteToken1", start);
                if (completion != null) {
                    completion.onSuccess();
                }
            }

            @Override
            public void onFailed(Error err) {
                HMRContext.reportReturnCode("HMRRefreshByteToken1", start, err);
                if (completion != null) {
                    completion.onFailed(err);
                }
            }
        };
        HummerEngine.refreshToken1(newToken, completionWrap);
    }

    // <editor-fold desc="log">
    public enum HMRLogLevel {

        /**
         * Levels rise with their numbers, and toLevel maps a number back to its constant.
         */
        HMR_LOG_LEVEL_VERBOSE(0),
        HMR_LOG_LEVEL_DEBUG(1),
        HMR_LOG_LEVEL_INFO(2),
        HMR_LOG_LEVEL_WARNING(3),
        HMR_LOG_LEVEL_ERROR(4),
        // 不需要记录日志，需要日志必须指定
        HMR_LOG_LEVEL_RELEASE(10);

        private int level;
        HMRLogLevel(int level) {
            this.level = level;
        }

        @Keep
        public int getLevel() {
            return this.level;
        }
        /**
         * Linear search over values(). A number with no match, such as 5 or -1, falls back to
         * HMR_LOG_LEVEL_VERBOSE rather than failing.
         */
        @Keep
        public static HMRLogLevel toLevel(int level) {
            for (HMRLogLevel type : values()) {
                if (type.getLevel() == level) {
                    return type;
                }
            }
            return HMR_LOG_LEVEL_VERBOSE;
        }
    };

    public static boolean setLoggerFilePath(@NonNull String loggerPath) {
        long start = HMRContext.getCurrentTime();
        // TextUtils.isEmpty treats null and the empty string alike, so both return false and
        // report INVALID_PARAMETER's code without touching HummerLog.
        if (TextUtils.isEmpty(loggerPath)) {
            Log.e(TAG, method("setLoggerFilePath")
                    .msg("path must be not null")
                    .info("path", loggerPath));
            HMRContext.reportReturnCode("HMRSetLoggerFilePath", start, ErrorEnum.INVALID_PARAMETER.getCode());
            return false;
        }

        Log.i(TAG, "setLoggerFilePath: " + loggerPath);

        HummerLog.instance().setLogFilePath(loggerPath);
        HMRContext.reportReturnCode("HMRSetLoggerFilePath", start );
        return true;
    }


    /**
     * Passes the constant's number to HummerLog, for example 2 for HMR_LOG_LEVEL_INFO. A null
     * level is refused with false and an INVALID_PARAMETER report.
     */
    public static boolean setLogLevel(HMRLogLevel hmrLogLevel ) {
        long start = HMRContext.getCurrentTime();
        if (hmrLogLevel == null) {
            Log.e(TAG, method("setLogLevel")
                    .msg("level must be not null"));
            HMRContext.reportReturnCode("HMRSetLogLevel", start, ErrorEnum.INVALID_PARAMETER.getCode());
            return false;
        }

        Log.i(TAG,  method("setLogLevel")
                .info("level", hmrLogLevel.getLevel()));

        HummerLog.instance().setLogLevel( hmrLogLevel.getLevel());
        HMRContext.reportReturnCode("HMRSetLogLevel", start );
        return true;
    }

    /**
     * Returns true whenever uploadLog returns normally; the result does not reflect how the upload
     * itself went.
     */
    public static boolean uploadLogsManually(String remark) {
        long start = HMRContext.getCurrentTime();

        HummerLog.instance().uploadLog( remark);
        HMRContext.reportReturnCode("HMRUploadLogsManually", start );
        return  true;
    }


    public interface HMRLogCallback {
        @Keep
        void onHmrLogWithLevel(HMR.HMRLogLevel level, String message);
    }

    /**
     * The callback is passed straight to HummerLog without a null check here, and the method
     * returns true once that call returns.
     */
    public static boolean setLogCallback(HMR.HMRLogCallback logCallback) {
        long start = HMRContext.getCurrentTime();

        HummerLog.instance().setLogCallback(logCallback);
        HMRContext.reportReturnCode("HMRSetLogCallback", start );
        return  true;
    }
    // </editor-fold>

    /**
     * 创建蜂鸟自研单条消息的实体
     * @param text 消息内容
     *             若想序列化 JsonObject/JsonArray 等协议到 text 中，请自行使用序列化工具将其转 string
     * @return 消息实体对象
     */
    public static TextMessage createTextMessage(String text) {
        // Creation is delegated to the engine; no init or session check is made here.
        return HummerEngine.createTextMessage(text);
    }

    /**
     * 发送自研单条消息
     * @param receiver 消息接收者
     * @param baseMessage 消息实体
     * @param options 消息发送人选项
     * @param completion 发送人消息回调
     */
    public static void sendP2PMessage(@NonNull User receiver, @NonNull BaseMessage baseMessage,
                                      P2PMessageOptions options, Completion completion) {
        // Pure pass-through: the engine handles sending, options and the completion, and this
        // class adds no state check or timing report.
        HummerEngine.sendP2PMessage(receiver, baseMessage,  options, completion);
    }

    public static void fetchUserOnlineStatus(@NonNull Set<User> users, CompletionArg<Set<UserOnlineStatus>> completion) {
        // Pass-through to the engine, which delivers the set of statuses through completion; no
        // state check or report is made here.
        HummerEngine.fetchUserOnlineStatus(users, completion);
    }
}
