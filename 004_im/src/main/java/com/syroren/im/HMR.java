/*
 * Entry point of the IM SDK, built as a static facade over a work queue, a service registry and a
 * channel service. The init overloads run synchronously on the work queue: they record the app id
 * and context, set up logging once, register a ServiceChannel unless a Channel is already
 * registered, load services and move the state from Unavailable to Closed. The open overloads and
 * close run asynchronously on that queue and walk the shared static state through Opening/Opened
 * and Closing/Closed, and listeners are notified synchronously on the main queue. The
 * token-invalid handler is added on open and removed on close.
 */
package com.syroren.im;

import static com.syroren.im._internals.HMRContext.work;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syroren.im._internals.HMRContext;
import com.syroren.im._internals.log.HummerLogger;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im._internals.services.user.UserService;
import com.syroren.im._internals.shared.DispatchQueue;
import com.syroren.im._internals.shared.HiidoReporter;
import com.syroren.im._internals.shared.ServiceProvider;
import com.syroren.im.model.auth.TokenProvider;
import com.syroren.im.model.completion.CompletionUtils;
import com.syroren.im.model.completion.RichCompletion;
import com.syroren.im.model.id.Identifiable;
import com.syroren.im.model.id.User;
import com.syroren.im.service.Channel;
import com.yy.spidercrab.SCLog;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/**
 * 虎叫 SDK 入口类 <br/>
 * 完成虎叫 SDK 初始化，连接、断开连接等操作
 */
public final class HMR {

    /**
     * 初始化虎叫 SDK<br/>
     *
     * @param provider 计算 Token 的方法，为 null 时使用代理模式
     */
    @Deprecated
    public static void init(@NonNull final Context appContext,
                            final long appId,
                            @Nullable final TokenProvider provider) {
        // sync blocks the caller until the work queue has run the block, so the SDK is initialized
        // when init returns.
        work.sync(new Runnable() {
            @Override
            public void run() {
                // A second init only logs an error; the first app id, context and channel stay in
                // place.
                if (isInitialized()) {
                    Log.e("HMR", Trace.method("init").info("Hummer already been initialized!", ""));
                } else {
                    HMRContext.appId = appId;
                    // Only the application context is kept, behind a weak reference, so an
                    // Activity passed in is not held.
                    HMRContext.appContext = new WeakReference<>(appContext.getApplicationContext());

                    setupLogger(appContext);

                    // A channel already registered, for example through registerChannel before
                    // init, is kept, and no ServiceChannel is built.
                    if (getService(Channel.class) == null) {
                        Channel channelImpl;

                        // A null provider selects delegate mode; otherwise autonomous mode gets
                        // the provider together with the value 1.
                        if (provider == null) {
                            channelImpl = new ServiceChannel(new ServiceChannel.DelegateMode());
                        } else {
                            channelImpl = new ServiceChannel(new ServiceChannel.AutonomousMode(1,
                                    provider));
                        }

                        ServiceProvider.register(Channel.class, channelImpl);
                    }

                    ServiceProvider.loadServicesIfNeeded(appContext, "com.syroren.im");

                    // Moving to Closed is what makes isInitialized true and open allowed; no state
                    // listener is notified here.
                    state = State.Closed;
                }
            }
        });
    }


    /**
     * Same flow as the deprecated overload, except the channel is always autonomous mode without a
     * provider, so the token must come later through the token-taking open or refreshToken.
     */
    public static void init(@NonNull final Context appContext,
                            final long appId) {
        work.sync(new Runnable() {
            @Override
            public void run() {
                if (isInitialized()) {
                    Log.e("HMR", Trace.method("init").info("Hummer already been initialized!", ""));
                } else {
                    HMRContext.appId = appId;
                    HMRContext.appContext = new WeakReference<>(appContext.getApplicationContext());

                    setupLogger(appContext);

                    if (getService(Channel.class) == null) {
                        Channel channelImpl = new ServiceChannel(new ServiceChannel.AutonomousMode(1));
                        ServiceProvider.register(Channel.class, channelImpl);
                    }

                    ServiceProvider.loadServicesIfNeeded(appContext, "com.syroren.im");

                    state = State.Closed;
                }
            }
        });
    }

    /**
     * Runs only while no logger is set, so repeated init calls do not set up SCLog again.
     */
    private static void setupLogger(Context context) {
        if (Log.getLogger() == null) {
            // Console logging is turned on only for debuggable builds.
            if (isApkInDebug(context)) {
                SCLog.enableConsoleLogger(true);
            }
            SCLog.init(context);
            Log.setLogger(new HummerLogger("HMR"));
        }
    }

    private static boolean isApkInDebug(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            // FLAG_DEBUGGABLE is a single bit in flags, so any nonzero result of the mask means a
            // debug build.
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            // Any failure while reading the application info counts as a release build.
            return false;
        }
    }

    /**
     * The only constant, EXPIRED, carries code 1 and is passed to listeners when the channel
     * reports error 2003.
     */
    public enum TokenInvalidCode {
        EXPIRED(1);

        private int code;

        TokenInvalidCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * 激活用户，执行登入接口.<br>
     * 成功后，状态将为 State.Opened
     */
    @Deprecated
    public static void open(long uid,
                            @NonNull String region,
                            @Nullable Set<String> tagSet,
                            @Nullable final Completion completion) {
        // Only logs when init has not run; execution continues either way.
        performServiceAvailableCheck();

        final RichCompletion richcompletion = new RichCompletion(completion);

        work.async(new Runnable() {
            @Override
            public void run() {
                // Open is allowed only from Closed: Unavailable, Opening, Opened or Closing all
                // fail with 1011.
                if (getState() != State.Closed) {
                    Log.w(TAG, Trace.method("open")
                            .msg("用户上下文重入")
                            .info("currentUID", HMR.getMe())
                            .info("requestUID", uid));
                    CompletionUtils.dispatchFailure(richcompletion, new Error(1011, "Replicated HMR.open"));
                    return;
                }

                // 监听错误 token
                getService(Channel.class).addTokenInvalidHandler(TOKEN_INVALID_HANDLER);
                // Any bind result reported by the channel will later trigger close, so this must
                // be in place before services open.
                initChannelBindResultHandler();

                doOpen(uid, region, tagSet, richcompletion);
            }
        });
    }

    /**
     * 激活用户，执行登入接口.<br>
     * 成功后，状态将为 State.Opened
     *
     * @param provider 计算 Token 的方法，为 null 时沿用已设置的 provider
     */
    @Deprecated
    public static void open(final long uid,
                            @NonNull final String region,
                            @Nullable final Set<String> tagSet,
                            @Nullable final TokenProvider provider,
                            @Nullable final Completion completion) {

        performServiceAvailableCheck();

        final RichCompletion richcompletion = new RichCompletion(completion);

        work.async(new Runnable() {
            @Override
            public void run() {
                if (getState() != State.Closed) {
                    Log.w(TAG, Trace.method("open")
                            .msg("用户上下文重入")
                            .info("currentUID", HMR.getMe())
                            .info("requestUID", uid));
                    CompletionUtils.dispatchFailure(richcompletion, new Error(1011, "Replicated HMR.open"));
                    return;
                }

                // Provider handling applies only to a ServiceChannel in autonomous mode; delegate
                // mode or a custom Channel goes straight to opening.
                Channel channelService = getService(Channel.class);

                if (channelService instanceof ServiceChannel
                        && ((ServiceChannel) channelService).getMode() instanceof ServiceChannel.AutonomousMode) {

                    ServiceChannel.AutonomousMode autonomousMode = (ServiceChannel.AutonomousMode) ((ServiceChannel) channelService).getMode();

                    // A non-null provider replaces the stored one; a null provider is accepted
                    // only if one was stored earlier, otherwise the open fails with 1002 before
                    // any state change.
                    if (provider != null) {
                        autonomousMode.setTokenProvider(provider);

                    } else if (autonomousMode.getTokenProvider() == null) {
                        Log.e(TAG, Trace.method("open").msg("provider can not be null"));
                        CompletionUtils.dispatchFailure(richcompletion, new Error(1002, "provider can not be null"));
                        return;
                    }

                }

                // 监听错误 token
                getService(Channel.class).addTokenInvalidHandler(TOKEN_INVALID_HANDLER);
                initChannelBindResultHandler();

                doOpen(uid, region, tagSet, richcompletion);
            }
        });
    }

    /**
     * 激活用户，执行登入接口.<br>
     * 成功后，状态将为 State.Opened
     */
    public static void open(final long uid,
                            @NonNull final String region,
                            @Nullable final Set<String> tagSet,
                            @NonNull final String token,
                            @Nullable final Completion completion) {
        performServiceAvailableCheck();

        final RichCompletion richCompletion = new RichCompletion(completion);

        work.async(new Runnable() {
            @Override
            public void run() {
                if (getState() != State.Closed) {
                    Log.w(TAG, Trace.method("open")
                            .msg("用户上下文重入")
                            .info("currentUID", HMR.getMe())
                            .info("requestUID", uid));
                    CompletionUtils.dispatchFailure(richCompletion, new Error(1011, "Replicated HMR.open"));
                    return;
                }

                // 监听错误 token
                getService(Channel.class).addTokenInvalidHandler(TOKEN_INVALID_HANDLER);
                // Hands the token to the channel before opening, with no completion, so the result
                // of that refresh is not reported to the caller.
                refreshToken(token, null);
                initChannelBindResultHandler();

                doOpen(uid, region, tagSet, richCompletion);
            }
        });
    }

    /**
     * Shared by all open overloads; it runs on the work queue after the Closed check has passed.
     */
    private static void doOpen(long uid, String region, Set<String> tagSet, RichCompletion richCompletion) {
        Log.i(TAG, Trace.method("open").msg("open sdk").info("uid", uid));
        setHummerState(State.Opening);

        // me, region and tags are set before services open so that services can read them during
        // their own open.
        me = new User(uid);
        HMRContext.region = HMRContext.Region.make(region);
        tags = tagSet;

        // Needs HMRContext.region, which the line above sets.
        setReportRegion();
        ServiceProvider.openServices(richCompletion.beforeFailure(new Runnable() {
            @Override
            public void run() {
                // On failure the user and region are cleared and the state goes back to Closed
                // before the caller's failure callback runs, so the caller may call open again
                // from inside it.
                HMRContext.region = null;
                me = null;

                setHummerState(State.Closed);
            }
        }).beforeSuccess(new Runnable() {
            @Override
            public void run() {
                // Opened is set before the caller's success callback, so getState() there already
                // returns Opened.
                setHummerState(State.Opened);

                // 登陆成功后设置 tag
                if (tags != null) {
                    //noinspection ConstantConditions
                    HMR.getService(UserService.class).setTags(tags, null);
                }

                Log.i(TAG, Trace.method("open").msg("finish"));
            }
        }));
    }

    /**
     * Only the area "china" maps to the China reporting region; any other area, including an empty
     * one, maps to Overseas.
     */
    private static void setReportRegion() {
        if ("china".equals(HMRContext.region.area)) {
            HiidoReporter.setRegion(HiidoReporter.Region.China);
        } else {
            HiidoReporter.setRegion(HiidoReporter.Region.Overseas);
        }
    }

    /**
     * 获取某项服务
     *
     * @param serviceClass 特定服务的类型
     */
    public static <Service> Service getService(@NonNull Class<Service> serviceClass) {
        // Returns whatever the registry holds for that type; callers in this class treat null as
        // "not registered".
        return ServiceProvider.get(serviceClass);
    }

    /**
     * 关闭
     */
    public static void close(@Nullable final Completion completion) {
        // Logs if init has not run but does not stop the request.
        performServiceAvailableCheck();

        final RichCompletion richcompletion = new RichCompletion(completion);

        work.async(new Runnable() {
            @Override
            public void run() {
                // Close is allowed only from Opened; calling it while Opening or Closing fails
                // with 1011.
                if (getState() != State.Opened) {
                    Log.w(TAG, Trace.method("close")
                            .msg("Miss-match closing"));
                    CompletionUtils.dispatchFailure(richcompletion, new Error(1011, "Miss-match closing"));
                    return;
                }

                Log.i(TAG, Trace.method("close"));

                setHummerState(State.Closing);
                // Removes the same shared handler instance that open added, which is why the
                // handler is a single static constant.
                getService(Channel.class).removeTokenInvalidHandler(TOKEN_INVALID_HANDLER);
                // Services are closed between Closing and Closed, so listeners see both
                // transitions in order.
                ServiceProvider.closeServices();
                setHummerState(State.Closed);
                me = null;
                HMRContext.region = null;

                CompletionUtils.dispatchSuccess(richcompletion);

                Log.i(TAG, Trace.method("close").msg("finish"));
            }
        });
    }

    /**
     * 刷新token
     */
    @Deprecated
    public static void refreshToken(@NonNull String token) {
        // checkChannelServiceAvailable returns true when no channel is registered, so this returns
        // early in that case.
        if (checkChannelServiceAvailable()) return;
        getService(Channel.class).refreshToken(token);
    }

    /**
     * 刷新token
     */
    public static void refreshToken(@NonNull String token, @Nullable Completion completion) {
        // The completion is wrapped before the check so that the 1001 failure goes through the
        // same dispatch path as channel results.
        final RichCompletion richCompletion = new RichCompletion(completion);
        if (checkChannelServiceAvailable()) {
            Error error = new Error(1001, "channel service not ready");
            Log.e(TAG, "refreshToken | " + error);
            CompletionUtils.dispatchFailure(
                    richCompletion,
                    error
            );
            return;
        }

        getService(Channel.class).refreshToken(token, richCompletion);
    }

    /**
     * Returns true when the channel is missing and false when it is registered; callers stop on
     * true.
     */
    private static boolean checkChannelServiceAvailable() {
        Channel channel = getService(Channel.class);

        if (channel == null) {
            Log.i(TAG, Trace.method("checkChannelServiceAvailable").msg("channel service not ready"));
            return true;
        }

        return false;
    }

    /**
     * 服务状态
     */
    public enum State {
        /**
         * Initial value, held until init runs.
         */
        Unavailable,
        Opening,
        Opened,
        Closing,
        Closed,
    }

    /**
     * Result callback carrying one value on success.
     */
    public interface CompletionArg<Argument> {
        void onSuccess(Argument result);

        void onFailed(Error error);
    }

    /**
     * Result callback carrying two values on success.
     */
    public interface CompletionArgs<Argument1, Argument2> {
        void onSuccess(Argument1 result1, Argument2 result2);

        void onFailed(Error error);
    }

    /**
     * Both callbacks are called in turn for each listener when the channel reports error 2003 for
     * the current user.
     */
    public interface TokenInvalidListener {
        @Deprecated
        void onHummerTokenInvalid(TokenInvalidCode code, String desc);

        void onHummerPreviousTokenExpired();
    }

    /**
     * Result callback with no value, used by open, close and refreshToken.
     */
    public interface Completion {
        void onSuccess();

        void onFailed(Error error);
    }

    /**
     * Receives the previous and the new state; when the two are equal, the call replays the
     * current state.
     */
    public interface StateListener {
        void onUpdateHummerState(HMR.State lastState, HMR.State currentState);
    }

    /**
     * Reads the static field directly, with no queue hop.
     */
    public static State getState() {
        return state;
    }

    /**
     * Registration runs on the work queue, so it is ordered after any open or close queued before
     * it.
     */
    public static void addStateListener(@NonNull final StateListener listener) {
        work.async(new Runnable() {
            @Override
            public void run() {
                synchronized (mListeners) {
                    mListeners.add(listener);
                    Log.d(TAG, Trace.method("addStateListener").info("size", mListeners.size()));
                }
                // Passing null keeps the state and notifies every registered listener with
                // (current, current), so a new listener learns the present state; listeners
                // already registered get the same call again.
                setHummerState(null);
            }
        });
    }

    /**
     * A listener that was never added is ignored; removal also runs on the work queue, so
     * notifications queued earlier may still reach it.
     */
    public static void removeStateListener(@NonNull final StateListener listener) {
        work.async(new Runnable() {
            @Override
            public void run() {
                synchronized (mListeners) {
                    mListeners.remove(listener);
                    Log.d(TAG, Trace.method("removeStateListener").info("size", mListeners.size()));
                }
            }
        });
    }

    /**
     * Backed by a HashSet, so adding the same listener twice registers it once.
     */
    public static void addTokenInvalidListener(@NonNull final TokenInvalidListener listener) {
        work.async(new Runnable() {
            @Override
            public void run() {
                synchronized (tokenInvalidListeners) {
                    tokenInvalidListeners.add(listener);
                    Log.i(TAG, Trace.method("addTokenInvalidListener").info("size", tokenInvalidListeners.size()));
                }
            }
        });
    }

    public static void removeTokenInvalidListener(@NonNull final TokenInvalidListener listener) {
        work.async(new Runnable() {
            @Override
            public void run() {
                synchronized (tokenInvalidListeners) {
                    tokenInvalidListeners.remove(listener);
                    Log.i(TAG, Trace.method("removeTokenInvalidListener").info("size", tokenInvalidListeners.size()));
                }
            }
        });
    }

    private static void initChannelBindResultHandler() {
        // Only one bind result handler is held by the channel in this flow; each open sets it
        // again.
        getService(Channel.class).setChannelBindResultHandler(new Channel.ChannelBindResultHandler() {
            @Override
            public void onChannelBindResult(Error error) {
                // Any bind result the channel reports is treated as a failure and closes the SDK.
                Log.e(TAG, Trace.method("initChannelBindResultHandler").msg("channel bind failed: " + error));
                HMR.close(new Completion() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailed(Error error) {
                        // If close fails, for example because the state is not Opened, the state
                        // is still forced to Closed so a later open is accepted.
                        setHummerState(State.Closed);
                    }
                });
            }
        });
    }

    /**
     * 获取当前版本号
     */
    public static String getVersion() {
        return "2.10.5";
    }


    /**
     * A null state means "notify only": fromState and toState are then equal.
     */
    private static void setHummerState(@Nullable State state) {
        final State fromState = HMR.state;
        if (state != null) {
            HMR.state = state;
        }
        notifyUpdateHummerState(fromState, HMR.state);
    }

    private static void notifyUpdateHummerState(final State fromState, final State toState) {
        // Listeners run on the main queue and the caller waits for them, so a slow listener delays
        // the work queue.
        DispatchQueue.main.sync(new Runnable() {
            @Override
            public void run() {
                // The lock stops add/remove from changing the set while it is iterated.
                synchronized (mListeners) {
                    for (StateListener l : mListeners) {
                        l.onUpdateHummerState(fromState, toState);
                    }
                }
            }
        });
    }

    private static void notifyTokenInvalid(final long notifyUid, final Error error) {
        // Results for a user other than the current one, or results that arrive with no user
        // logged in, are dropped.
        if (getMe() == null || getMe().getId() != notifyUid) {
            Log.i(TAG, Trace.method("notifyTokenInvalid").msg("user not login or notify uid is not current user")
                    .info("uid", getMe())
                    .info("notifyUid", notifyUid));
            return;
        }

        DispatchQueue.main.sync(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, Trace.method("notifyTokenInvalid")
                        .info("uid", notifyUid)
                        .info("error", error));

                // Only code 2003 reaches listeners; other verification errors are logged above and
                // go no further.
                if (error.code == 2003) {
                    synchronized (tokenInvalidListeners) {
                        for (TokenInvalidListener listener : tokenInvalidListeners) {
                            listener.onHummerTokenInvalid(HMR.TokenInvalidCode.EXPIRED, error.desc);
                            listener.onHummerPreviousTokenExpired();
                        }
                    }
                }
            }
        });
    }

    /**
     * Null before a successful open starts and after close or a failed open.
     */
    public static User getMe() {
        return HMR.me;
    }

    public static Set<String> getTags() {
        // Returns a fresh empty set when no tags were given; otherwise it returns the stored set
        // itself.
        return HMR.tags != null ? HMR.tags : new HashSet<String>();
    }

    /**
     * Compares the logged-in user with the given identity through Identifiable.equals, which also
     * receives a null current user when nobody is logged in.
     */
    public static boolean isMe(Identifiable identity) {
        return Identifiable.equals(getMe(), identity);
    }

    private HMR() { /* Prohibit instantiation */ }


    private static void performServiceAvailableCheck() {
        final String failure = "Hummer.init has to be called before acquiring it's services.";

        if (!isInitialized()) {
            Log.e("HMR", failure);
        }
    }

    /**
     * Either condition counts: an app id set by init or a state that has left Unavailable.
     */
    private static boolean isInitialized() {
        return HMRContext.appId != null || state != State.Unavailable;
    }

    /**
     * State listeners; guarded by its own monitor during add, remove and notification.
     */
    private static final Set<StateListener> mListeners = new HashSet<>();
    private static final Set<TokenInvalidListener> tokenInvalidListeners = new HashSet<>();
    private static final String TAG = "Hummer";
    /**
     * Changed only through setHummerState or directly by init.
     */
    private static State state = State.Unavailable;
    private static User me;
    private static Set<String> tags;

    /**
     * Routes channel token verification results to notifyTokenInvalid, which filters them by
     * current user and error code.
     */
    private static final Channel.TokenInvalidHandler TOKEN_INVALID_HANDLER = new Channel.TokenInvalidHandler() {
        @Override
        public void onTokenVerifyResult(long userId, Error error) {
            notifyTokenInvalid(userId, error);
        }
    };

    /**
     * Replaces the registered Channel; for init to use it instead of building a ServiceChannel, it
     * must be called before init.
     */
    public static void registerChannel(Channel channel){
        ServiceProvider.register(Channel.class, channel);
    }
}
