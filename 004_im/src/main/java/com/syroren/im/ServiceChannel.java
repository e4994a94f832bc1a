/*
 * Connects the IM service to one of two transport adapters and routes logins, RPCs, subscriptions
 * and server pushes through it. initService picks the adapter: HydraChannel, loaded by reflection,
 * while a countdown stored in SharedPreferences is above zero, and YYServiceChannel otherwise.
 * After each successful openService, queryHydraConfig fetches remote settings that reset the
 * countdown and LBS server IP for later starts; a failed open clears both. A Mode strategy decides
 * how login, logout and token refresh are done. Listener and handler collections and the adapter
 * are static, so all instances share them, and callbacks are always posted to HMRContext.work.
 */
package com.syroren.im;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.syroren.im._internals.HMRContext;
import com.syroren.im._internals.channeladapter.ChannelAdapter;
import com.syroren.im._internals.channeladapter.YYServiceChannel;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im._internals.services.user.UserService;
import com.syroren.im._internals.shared.statis.TextUtils;
import com.syroren.im.model.auth.TokenProvider;
import com.syroren.im.model.completion.OnFailure;
import com.syroren.im.model.completion.OnSuccess;
import com.syroren.im.model.completion.RichCompletion;
import com.syroren.im.model.id.User;
import com.syroren.im.service.Channel;
import com.syroren.im.service.ChannelStateService;
import com.yy.argo.Argo;
import com.yy.platform.baseservice.IChannelListener;
import com.yy.platform.baseservice.YYServiceCore;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import static com.syroren.im.model.completion.CompletionUtils.dispatchFailure;
import static com.syroren.im.model.completion.CompletionUtils.dispatchSuccess;

/**
 * Implements Channel for callers and ChannelAdapter.Delegate so the adapter can report state,
 * pushes and token results back. initService must run before the other methods, because it sets
 * adapter and sp.
 */
public class ServiceChannel implements Channel, ChannelAdapter.Delegate {

    private final static String TAG = "ServiceChannel";
    /**
     * SharedPreferences file holding the Hydra countdown and LBS server IP across app starts.
     */
    static final String SP_NAME = "hydra_config";
    static final String REMAIN_CONSUME_COUNT_KEY = "remain_consume_count";
    static final String LBS_SEVER_IP_KEY = "lbs_server_ip";

    @Override
    public Class[] staticDependencies() {
        return null;
    }

    @Override
    public Class[] inherentDynamicDependencies() {
        // UserService is the only class named here, since openService and run read the current
        // user through HMR.getMe().
        return new Class[] {UserService.class};
    }

    @Override
    public Class[] plantingDynamicDependencies() {
        return null;
    }

    @Override
    public void initService() {
        try {
            // If the class can't be loaded, hydraChannelCls stays null, and every later Hydra
            // check falls through to the YYServiceChannel path.
            hydraChannelCls = Class.forName("com.syroren.im._internals.HydraChannel");
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Can't not find HydraChannel class");
        }

        sp = HMRContext.getAppContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        int validCount = getRemainConsumeCount();
        // The adapter is static, so a second ServiceChannel reuses the first one's adapter and
        // does not use up another count.
        if (adapter == null) {
            // With no countdown left, the stored IP is cleared so the next Hydra run won't reuse
            // an old address.
            if(hydraChannelCls == null || validCount <= 0) {
                setLBSServerIP(null);
                adapter = new YYServiceChannel();
            } else {
                Log.i(TAG, "remain consume count: " + validCount);
                try {
                    // Needs a public no-argument constructor; the LBS IP is passed by reflection
                    // because ChannelAdapter has no such method.
                    adapter = (ChannelAdapter) hydraChannelCls.newInstance();
                    Method setLbsMethod = hydraChannelCls.getMethod("setLBSServerIP" , String.class);
                    // Passes the IP saved by queryHydraConfig, or null if it was never saved or
                    // was cleared.
                    setLbsMethod.invoke(adapter, getLBSServerIP());
                } catch (InstantiationException e) {
                    Log.e(TAG, "Can't not create HydraChannel class");
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "Can't not create HydraChannel class");
                } catch (NoSuchMethodException e) {
                    Log.e(TAG, "Can't not find method setLBSServerIP");
                } catch (InvocationTargetException e){
                    Log.e(TAG, "Invoke method setLBSServerIP error: " + e.getMessage());
                }finally {
                    // Runs after any caught reflection error. If instantiation failed, the adapter
                    // is still null here, so YYServiceChannel is used instead. If only
                    // setLBSServerIP failed, the Hydra instance is kept without an IP.
                    if (adapter == null){
                        setLBSServerIP(null);
                        adapter = new YYServiceChannel();
                    }
                }
                // The count drops by one on this branch even if the finally block fell back to
                // YYServiceChannel. Example: a stored 3 gives Hydra and stores 2, then 1, then 0,
                // and the fourth start uses YYServiceChannel.
                setRemainConsumeCount(validCount - 1);
            }
        }
        Log.i(TAG, "adapter: " + adapter);
        adapter.setDelegate(this);
        // init is only called for a Hydra adapter or in AutonomousMode; YYServiceChannel under
        // DelegateMode is left uninitialised here.
        if ((hydraChannelCls != null && hydraChannelCls.isInstance(adapter)) || mode instanceof AutonomousMode) {
            Log.i(TAG, "adapter: " + adapter + ", inited.");
            adapter.init();
        }
    }

    /**
     * Adapts an IChannelListener.ITokenProvider to the SDK's TokenProvider interface by forwarding
     * getToken with the same uid.
     */
    public static final class ServiceTokenProviderWrapper implements com.syroren.im.model.auth.TokenProvider {

        private IChannelListener.ITokenProvider tokenProvider;

        public ServiceTokenProviderWrapper(IChannelListener.ITokenProvider tokenProvider) {
            this.tokenProvider = tokenProvider;
        }

        @Override
        public byte[] getToken(long uid) {
            return tokenProvider.getToken(uid);
        }
    }

    /**
     * Delegate mode, reuses the token provider of {@link YYServiceCore} when the Hydra channel is in use
     */
    public static final class DelegateMode implements Mode {

        @Override
        public void performOpening(@NonNull User me, @NonNull RichCompletion completion) {
            Log.i(TAG, "performOpening adapter: " + adapter);
            if(hydraChannelCls == null || !hydraChannelCls.isInstance(adapter)) {
                dispatchSuccess(completion);
                return;
            }

            try {
                // Reads YYServiceCore's private mProvider field by reflection, so the Hydra login
                // gets the same token source already set on YYServiceCore.
                com.yy.platform.baseservice.Channel channel = (com.yy.platform.baseservice.Channel) YYServiceCore.getInstance();
                Field tokenProviderField = com.yy.platform.baseservice.Channel.class.getDeclaredField("mProvider");
                tokenProviderField.setAccessible(true);
                IChannelListener.ITokenProvider tokenProvider = (IChannelListener.ITokenProvider) tokenProviderField.get(channel);

                // Uses HMR.getMe() rather than the me argument, and passes token type 0, which
                // matches AutonomousMode.NEW_UDB_TOKEN.
                adapter.login(HMR.getMe().getId(), 0, tokenProvider, completion);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
                Log.i(TAG, "SDK Error, NoSuchFieldException");
                dispatchFailure(completion, new Error(3000, "SDK Error, NoSuchFieldException"));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                Log.e(TAG, "SDK Error, IllegalAccessException");
                dispatchFailure(completion, new Error(3000, "SDK Error, IllegalAccessException"));
            }
        }

        @Override
        public void performClosing() {
            Log.i(TAG, "performClosing adapter: " + adapter);
            // Mirrors performOpening: logout is sent only when the adapter is a HydraChannel.
            if(hydraChannelCls != null && hydraChannelCls.isInstance(adapter)) {
                adapter.logout();
            }
        }

        @Override
        public void refreshToken(@NonNull String token) {

        }

        @Override
        public void refreshToken(@NonNull String token, RichCompletion completion) {

        }
    }

    /**
     * Autonomous mode, logs in with its own token or token provider
     */
    public static final class AutonomousMode implements Mode {

        /**
         * Token type constants passed as-is to ChannelAdapter.login; only THIRD_USER_TOKEN is
         * checked anywhere in this class.
         */
        public static final int NEW_UDB_TOKEN = 0;

        public static final int THIRD_USER_TOKEN = 1;

        public static final int YY_UDB_TOKEN = 2;

        /**
         * The token source is set in three ways: a fixed token, a provider, or neither, with the
         * token set later by refreshToken. serviceTokenProvider reads these fields each time the
         * adapter asks for a token.
         */
        private TokenProvider tokenProvider;
        private boolean isTokenProviderMode = false;
        private String token;
        private final int tokenType;

        /**
         * Login with a token set later via refreshToken
         * @param tokenType one of NEW_UDB_TOKEN, THIRD_USER_TOKEN, YY_UDB_TOKEN
         */
        public AutonomousMode(int tokenType) {
            this.tokenType = tokenType;
        }

        /**
         * Login with a token provider
         * @param tokenType one of NEW_UDB_TOKEN, THIRD_USER_TOKEN, YY_UDB_TOKEN
         * @param tokenProvider token provider
         */
        public AutonomousMode(int tokenType, TokenProvider tokenProvider) {
            this.tokenProvider = tokenProvider;
            this.tokenType = tokenType;
            this.isTokenProviderMode = true;
        }

        /**
         * Fixed-token mode: serviceTokenProvider returns this token's bytes on every call until
         * refreshToken replaces it.
         */
        public AutonomousMode(int tokenType, String token) {
            this.tokenType = tokenType;
            this.token = token;
            this.isTokenProviderMode = false;
        }

        @Override
        public void performOpening(@NonNull User me, @NonNull RichCompletion completion) {
            // An anonymous user opens without a login, and performClosing skips logout for the
            // same case.
            if (me.isAnonymous()) {
                dispatchSuccess(completion);
                return;
            }

            // The adapter gets serviceTokenProvider, not the token itself, so a later refreshToken
            // changes what the next getToken call returns.
            adapter.login(me.getId(), tokenType, serviceTokenProvider, completion);
        }

        @Override
        public void performClosing() {
            if (HMR.getMe().isAnonymous()) {
                return;
            }

            adapter.logout();
        }

        @Override
        public void refreshToken(String token) {

            Log.i(TAG, Trace.method("refreshToken")
                    .msg("token: " + (token == null ? null : token.length())));
            this.token = token;

            if(HMR.getState() != HMR.State.Opened) {
                Log.i(TAG, Trace.method("refreshToken")
                        .msg("hmr state has not opened")
                        .info("state", HMR.getState()));
                return;
            }

            int channelStatus = YYServiceCore.getInstance().getChannelStatus();
            // The adapter reports this status itself and the method returns without logging, so
            // the new token stays stored for later use.
            if(channelStatus == 6) {
                return;
            }
            // Only third-party tokens start a new login here; other types just keep the stored
            // token.
            if (tokenType != THIRD_USER_TOKEN) {
                Log.i(TAG, Trace.method("refreshToken")
                        .msg("token type is not third-part")
                        .info("tokenType", tokenType));
                return;
            }
            if(HMR.getMe() == null) {
                Log.w(TAG, "user is null");
                return;
            }
            Log.i(TAG, Trace.method("refreshToken")
                    .msg("channel status change")
                    .info("status", channelStatus));
            // Logs in again with the same user and type. Only a failure is passed on, to the
            // handler set through setChannelBindResultHandler.
            adapter.login(HMR.getMe().getId(), tokenType, serviceTokenProvider,
                    new RichCompletion()
                            .onSuccess(new OnSuccess() {
                                @Override
                                public void onSuccess() {
                                    Log.i(TAG, Trace.method("refreshToken")
                                            .msg("refresh token success"));
                                }
                            })
                            .onFailure(new OnFailure() {
                                @Override
                                public void onFailure(Error error) {
                                    Log.e(TAG, Trace.method("refreshToken")
                                            .msg("refresh token failed")
                                            .info("error", error));
                                    channelBindResultHandler.onChannelBindResult(error);
                                }
                            }));
        }

        @Override
        public void refreshToken(String token, final RichCompletion completion) {
            Log.i(TAG, Trace.method("refreshToken").msg("token.size: " +
                    (token == null ? null : token.length())));
            this.token = token;

            if(HMR.getState() != HMR.State.Opened) {
                // Error 1001 is raised when HMR is not Opened, before the adapter is asked to log
                // in.
                Error error = new Error(1001, "hmr state has not connected");
                Log.e(TAG, Trace.method("refreshToken")
                        .msg("error: %s | ", error.toString())
                        .info("state", HMR.getState()));
                dispatchFailure(completion, error);
                return;
            }

            int channelStatus = YYServiceCore.getInstance().getChannelStatus();
            Log.i(TAG, Trace.method("refreshToken")
                    .info("status", channelStatus));

            if(HMR.getMe() == null) {
                Error error = new Error(1011, "user is null");
                Log.e(TAG, Trace.method("refreshToken")
                        .msg("error: %s", error.toString()));
                dispatchFailure(completion, error);
                return;
            }

            adapter.login(HMR.getMe().getId(), tokenType, serviceTokenProvider,
                    new RichCompletion()
                            .onSuccess(new OnSuccess() {
                                @Override
                                public void onSuccess() {
                                    Log.i(TAG, Trace.method("refreshToken").msg("refresh token success"));
                                    dispatchSuccess(completion);
                                }
                            })
                            .onFailure(new OnFailure() {
                                @Override
                                public void onFailure(Error error) {
                                    Log.e(TAG, Trace.method("refreshToken")
                                            .msg("refresh token failed")
                                            .info("error", error.toString()));
                                    // Failures go both to the shared bind-result handler and to
                                    // the caller's completion.
                                    channelBindResultHandler.onChannelBindResult(error);
                                    dispatchFailure(completion, error);
                                }
                            }));
        }

        public TokenProvider getTokenProvider() {
            return tokenProvider;
        }

        @SuppressWarnings("unused")
        public void setTokenProvider(TokenProvider tokenProvider) {
            this.isTokenProviderMode = true;
            this.tokenProvider = tokenProvider;
        }

        /**
         * Given to the adapter on every login and asked for bytes each time a token is needed.
         */
        private IChannelListener.ITokenProvider serviceTokenProvider = new IChannelListener.ITokenProvider() {

            @Override
            public byte[] getToken(long uid) {
                Log.i(TAG, Trace.method("getToken")
                        .info("isTokenProviderMode", isTokenProviderMode)
                        .info("tokenType", tokenType)
                        .info("token.size", token == null ? 0 : token.length()));
                byte[] bytes;
                if (isTokenProviderMode) {
                    // In provider mode, a token from refreshToken takes priority but is cleared
                    // after one use. Example: refreshToken("abc") makes the next call return "abc"
                    // bytes and the call after that ask tokenProvider.
                    if(TextUtils.isNotEmpty(token)) {
                        bytes = token.getBytes();
                        token = null;
                    } else {
                        bytes = tokenProvider.getToken(uid);
                    }
                } else {
                    // In fixed-token mode, a null or empty token gives an empty byte array rather
                    // than null; getBytes uses the platform default charset.
                    bytes = TextUtils.isEmpty(token) ? "".getBytes() : token.getBytes();
                }
                return bytes;
            }
        };
    }

    /**
     * A null mode is only logged, then stored as is.
     */
    public ServiceChannel(Mode mode) {
        if(mode == null) {
            Log.e(TAG, Trace.method("ServiceChannel").info("mode", "null"));
        }
        this.mode = mode;
    }

    @Override
    public void refreshToken(String token) {
        mode.refreshToken(token);
    }

    @Override
    public void refreshToken(String token, final RichCompletion completion) {
        mode.refreshToken(token, completion);
    }

    @Override
    public void openService(@NonNull final RichCompletion completion) {
        // The open runs on the work queue, so the caller's completion is dispatched from there and
        // not from the calling thread.
        HMRContext.work.async(new Runnable() {
            @Override
            public void run() {
                adapter.open();
                mode.performOpening(HMR.getMe(), new RichCompletion()
                        .onSuccess(new OnSuccess() {
                            @Override
                            public void onSuccess() {
                                // The remote config is asked for only after a successful open, and
                                // the result only affects the next initService.
                                dispatchSuccess(completion);
                                queryHydraConfig();
                            }
                        })
                        .onFailure(new OnFailure() {
                            @Override
                            public void onFailure(Error error) {
                                // On failure the adapter is closed. The countdown is set to 0 and
                                // the IP cleared, so the next start uses YYServiceChannel.
                                adapter.close();
                                dispatchFailure(completion, error);
                                setRemainConsumeCount(0);
                                setLBSServerIP(null);
                            }
                        }));
            }
        });
    }

    @Override
    public void closeService() {
        // The adapter is closed before the mode's logout step runs.
        adapter.close();
        mode.performClosing();
    }

    void queryHydraConfig() {

        // The uid is read once here and captured, so the coverage check in the callback uses the
        // user present when the query started.
        final long uid = HMR.getMe().getId();
        Log.i(TAG, "Argo queryHydrConfig");
        Map<String, String> profile = new HashMap<>(4);
        //--- fill profile
        profile.put("platform", "android");
        // Locale.US keeps numbers in ASCII digits whatever the device locale is.
        profile.put("appid", String.format(Locale.US, "%d", HMRContext.getAppId()));
        profile.put("sdkver", HMR.getVersion());
        profile.put("uid", String.format(Locale.US, "%d", uid));
        Map<String, String> extra = new HashMap<>();
        //--- query and fetch a completion async.
        Argo.query("hmr", profile, extra, new Argo.Completion() {
            public void onArgoQuery(String traceId, int code, String message, Map<String, String> configs) {
                Log.i(TAG, "Argo configs: " + configs);
                // An empty result or missing key leaves the stored countdown and IP as they were.
                if(configs.isEmpty()) {
                    Log.e(TAG, "Query hydra config failed, the result is empty");
                    return;
                }

                if(!configs.containsKey("hydra")) {
                    Log.e(TAG, "Argo configs does not contain hydra key.");
                    return;
                }

                String json = configs.get("hydra");
                try {
                    JSONObject jsonObj = new JSONObject(json);
                    Boolean useHydra = false;
                    // An explicit useHydra flag takes priority over coverage. Without it, coverage
                    // is a percentage bucket on the uid's last two digits. Example: coverage 30
                    // with uid 12320 gives 20 < 30, so Hydra is used; uid 12345 gives 45, so it is
                    // not; coverage 0 never uses it.
                    if (jsonObj.has("useHydra")) {
                        useHydra = jsonObj.getBoolean("useHydra");
                    } else {
                        // getInt throws JSONException if coverage is also missing, and the catch
                        // below then skips any update.
                        int coverage = jsonObj.getInt("coverage");
                        Log.i(TAG, "currentUid: " + uid + ", coverage: " + coverage);
                        useHydra = coverage != 0 && uid % 100 < coverage;
                    }
                    Log.i(TAG, "Next start app, useHydra: " + useHydra);

                    if(useHydra) {
                        // Hydra is used for the next 3 service inits
                        ServiceChannel.this.setRemainConsumeCount(3);
                        // The count is already set to 3 when the lbs entry is missing, so the
                        // stored IP is left as it was.
                        if (!configs.containsKey("lbs")) {
                            Log.e(TAG, "Argo configs does not contain lbs key.");
                            return;
                        }
                        String lbsJsonStr = configs.get("lbs");

                        JSONObject lbsJsonObj = new JSONObject(lbsJsonStr);
                        if(lbsJsonObj.has("ip")) {
                            String ip = lbsJsonObj.getString("ip");
                            setLBSServerIP(ip);
                            Log.i(TAG, "Next start app, lbs server ip: " + ip);
                        } else {
                            setLBSServerIP(null);
                            Log.i(TAG, "Next start app, lbs server ip is null.");
                        }
                    } else {
                        // When the config says no Hydra, the countdown and IP are cleared at once,
                        // so the next start uses YYServiceChannel.
                        setRemainConsumeCount(0);
                        setLBSServerIP(null);
                    }

                } catch (JSONException e) {
                    Log.e(TAG, "Parse argo json failed.");
                }
            }
        });
    }

    @Override
    public void run(RPC rpc) {
        // Without a current user the RPC is failed with error 1002 through rpc.handleError and
        // never reaches the adapter.
        Error error = null;
        User currentMe = HMR.getMe();
        if (currentMe == null) {
            error = new Error(1002, "Missing login user!");
        }
        if (error != null) {
            Log.e(TAG, Trace.method("runRPC").msg(error.toString()));
            rpc.handleError(error);
            return;
        }

        adapter.runRPC(rpc);
    }

    @Override
    public void addNotificationHandler(NotificationHandler handler) {
        // Handlers are kept in a static list, so a handler added twice is called twice for each
        // push.
        notifyHandlers.add(handler);
    }

    @Override
    public void removeNotificationHandler(NotificationHandler handler) {
        notifyHandlers.remove(handler);
    }

    @Override
    public void subscribeDigitGroups(List<Pair<Long, Long>> groups, RichCompletion completion) {

        adapter.subscribeDigitGroups(groups, completion);
    }

    @Override
    public void unSubscribeDigitGroups(List<Pair<Long, Long>> groups, RichCompletion completion) {

        adapter.unsubcribeDigitGroups(groups, completion);
    }

    @Override
    public void addStateListener(StateChangedListener listener) {
        stateListeners.add(listener);
    }

    @Override
    public void removeStateListener(StateChangedListener listener) {
        stateListeners.remove(listener);
    }

    @Override
    public void subscribeGroupcasts(@NonNull Set<String> groups, @Nullable HMR.Completion completion) {
        adapter.subscribeGroupcasts(groups, completion);
    }

    @Override
    public void unsubscribeGroupcasts(@NonNull Set<String> groups, @Nullable HMR.Completion completion) {
        adapter.unsubscribeGroupcasts(groups, completion);
    }

    @Override
    public void setChannelBindResultHandler(ChannelBindResultHandler handler) {
        // Only one handler is kept; a new call replaces the earlier one, and the AutonomousMode
        // refresh failures go to it.
        channelBindResultHandler = handler;
    }

    @Override
    public void addTokenInvalidHandler(TokenInvalidHandler handler) {
        // A LinkedHashSet ignores the same handler added twice and keeps calls in the order
        // handlers were added.
        tokenInvalidHandlers.add(handler);
    }

    @Override
    public void removeTokenInvalidHandler(TokenInvalidHandler handler) {
        tokenInvalidHandlers.remove(handler);
    }

    @Override
    public void onStateChanged(final ChannelStateService.ChannelState state) {
        // Every adapter callback below is posted to HMRContext.work, so listeners run on that
        // queue in the order they were added, not on the adapter's thread.
        HMRContext.work.async(new Runnable() {
            @Override
            public void run() {

                for (Channel.StateChangedListener l : stateListeners) {

                    l.onStateChanged(state);
                }
            }
        });
    }

    @Override
    public void onPreChannelConnected() {
        HMRContext.work.async(new Runnable() {
            @Override
            public void run() {

                for (Channel.StateChangedListener l : stateListeners) {

                    l.onPreChannelConnected();
                }
            }
        });
    }

    @Override
    public void onChannelConnected() {
        HMRContext.work.async(new Runnable() {
            @Override
            public void run() {

                for (Channel.StateChangedListener l : stateListeners) {

                    l.onChannelConnected();
                }
            }
        });
    }

    @Override
    public void onChannelDisconnected() {
        HMRContext.work.async(new Runnable() {
            @Override
            public void run() {

                for (Channel.StateChangedListener l : stateListeners) {

                    l.onChannelDisconnected();
                }
            }
        });
    }

    @Override
    public void onRecv(String serviceName, String functionName, byte[] data) {

        // A push from the adapter goes to every NotificationHandler with the service and function
        // names unchanged.
        onNotify(serviceName, functionName, data);
    }

    @Override
    public void onTokenVerifyResult(long userId, Error error) {
        notifyTokenVerifyResult(userId, error);
    }

    @Override
    public long getLastSyncServerTs() {

        return adapter.getLastSyncServerTs();
    }

    @Override
    public long getAlignmentServerTs() {

        return adapter.getAlignmentServerTs();
    }

    @Override
    public long getInstanceId() {

        return adapter.getInstanceId();
    }

    /**
     * The same byte array is passed to every handler in turn.
     */
    private void onNotify(final String serviceName, final String functionName, final byte[] data) {

        HMRContext.work.async(new Runnable() {
            @Override
            public void run() {

                for (Channel.NotificationHandler handler : notifyHandlers) {

                    handler.onNotify(serviceName, functionName, data);
                }
            }
        });
    }

    private void notifyTokenVerifyResult(final long uid, final Error error) {
        HMRContext.work.async(new Runnable() {
            @Override
            public void run() {

                for (TokenInvalidHandler handler : tokenInvalidHandlers) {

                    handler.onTokenVerifyResult(uid, error);
                }
            }
        });
    }

    /**
     * Returns false when there is no connectivity service or no active network; otherwise returns
     * isAvailable of the active network.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) HMRContext.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo mNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (mNetworkInfo == null) {
            return false;
        }

        return mNetworkInfo.isAvailable();
    }

    /**
     * Returns the shared static adapter, which is null until initService has run.
     */
    public ChannelAdapter getAdapter() {
        return adapter;
    }

    public Mode getMode() {
        return mode;
    }

    private int getRemainConsumeCount()
    {
        // Defaults to 0, so a fresh install starts on YYServiceChannel.
        return sp.getInt(REMAIN_CONSUME_COUNT_KEY, 0);
    }

    private void setRemainConsumeCount(int remainCount)
    {
        // apply updates the in-memory value at once and writes to disk in the background.
        SharedPreferences.Editor et = sp.edit();
        et.putInt(REMAIN_CONSUME_COUNT_KEY, remainCount);
        et.apply();
    }

    private String getLBSServerIP()
    {
        // Returns null when nothing was stored or after setLBSServerIP(null), because storing null
        // removes the key.
        return sp.getString(LBS_SEVER_IP_KEY, null);
    }

    private void setLBSServerIP(String ip)
    {
        SharedPreferences.Editor et = sp.edit();
        et.putString(LBS_SEVER_IP_KEY, ip);
        et.apply();
    }

    /**
     * These are static, so listeners added through one instance are notified by adapter callbacks
     * for every instance.
     */
    private static List<StateChangedListener> stateListeners = new LinkedList<>();
    private static List<NotificationHandler> notifyHandlers = new LinkedList<>();
    private static Set<TokenInvalidHandler> tokenInvalidHandlers = new LinkedHashSet<>();
    private static ChannelBindResultHandler channelBindResultHandler;

    private Mode mode;
    /**
     * Static so DelegateMode and AutonomousMode, both static nested classes, can reach the adapter
     * without a ServiceChannel reference.
     */
    private static ChannelAdapter adapter;
    /**
     * Null when HydraChannel could not be loaded; Hydra checks use isInstance on it against the
     * adapter.
     */
    public static Class<?> hydraChannelCls;
    private SharedPreferences sp;

    /**
     * Strategy for how a user session is set up on the adapter. openService calls performOpening,
     * closeService calls performClosing, and the refreshToken calls of Channel are passed on to it
     * unchanged.
     */
    public interface Mode {

        void performOpening(@NonNull User me, @NonNull RichCompletion completion);

        void performClosing();

        void refreshToken(String token);

        void refreshToken(String token, RichCompletion completion);
    }
}
