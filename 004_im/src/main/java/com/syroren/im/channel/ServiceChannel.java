/*
 * Implements the IM channel on top of YYServiceCore: it opens and closes the session through a
 * pluggable Mode, sends RPCs, and routes pushed notifications and connection-state changes to
 * registered callbacks. run() checks the login user, the network and the request bytes locally,
 * issues the call, then moves each result onto HMRContext.work, where it chooses between
 * handleResponse and handleError. Broadcast and unicast pushes both reach onNotify, which finds
 * the handler by service name plus function name. Handler and state-listener registries are static
 * maps, so every instance shares them. openService registers the push listeners, so no push is
 * routed before it runs; initService creates the core only in AutonomousMode when none exists yet.
 */
package com.syroren.im.channel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.SparseIntArray;

import com.google.protobuf.InvalidProtocolBufferException;
import com.syroren.im.Error;
import com.syroren.im.HMR;
import com.syroren.im._internals.HMRContext;
import com.syroren.im._internals.HummerException;
import com.syroren.im._internals.IMRPC;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im.id.User;
import com.syroren.im.shared.HiidoReporter;
import com.syroren.im.shared.completion.Completion;
import com.syroren.im.shared.completion.CompletionUtils;
import com.yy.platform.baseservice.ConstCode;
import com.yy.platform.baseservice.IChannelListener;
import com.yy.platform.baseservice.IRPCChannel;
import com.yy.platform.baseservice.YYServiceCore;
import com.yy.platform.baseservice.profile.ChannelProfile;
import com.yy.platform.baseservice.profile.LogProfile;
import com.yy.platform.baseservice.profile.ServiceProfileFactory;
import com.yy.platform.baseservice.task.BindTask;
import com.yy.platform.baseservice.task.RPCTask;
import com.yy.platform.baseservice.task.UnBindTask;
import com.yy.yylogger.Logger;

import java.util.HashMap;
import java.util.Map;

import junit.framework.Assert;

/**
 * 基于YY基础服务的IM通道
 *
 * <br/>
 *
 */
public class ServiceChannel implements Channel {

    private static final String TAG = "ServiceChannel";

    /**
     * Fixed at construction; it decides whether initService creates the core and what opening and
     * closing do.
     */
    private Mode mode;

    /**
     * Maps each business listener to the status callback registered with the core, so
     * removeStateListener can unregister that same callback object.
     */
    private static Map<StateChangedListener, IChannelListener.IChannelStatusNotify> stateListeners = new HashMap<>();
    /**
     * Keyed by serviceName + functionName joined with no separator, e.g. "im" + "push" gives
     * "impush"; only one handler is kept per key.
     */
    private static Map<String, NotificationHandler> notifyHandlers = new HashMap<>();
    /**
     * Only the service name, uri and body are forwarded; the other broadcast fields are dropped.
     */
    private final IChannelListener.IServiceBroadcastNotify bcNotifyHandler = (bizSvcId, uid, appid, svcname, uri, compress, body) -> onNotify(svcname, uri, body);
    /**
     * Unicast pushes go through the same lookup as broadcasts.
     */
    private final IChannelListener.IServiceUnicastNotify unicastNotifyHandler = (bizSvcId, svcname, uri, compress, body) -> onNotify(svcname, uri, body);

    @Override
    public Class[] inherentDynamicDependencies() {
        return null;
    }

    @Override
    public void initService() {
        // In DelegateMode the core is supplied from outside, so nothing is created here.
        if (mode instanceof AutonomousMode) {
            Logger.createModule("Service", false);
            initFoundation();
        }
    }

    /**
     * Creates the core once; if an instance already exists the call is skipped. Core log lines go
     * to the "Service" logger module created in initService, with no log path and logcat output
     * off; no channel profile is given.
     */
    private void initFoundation() {
        if (YYServiceCore.getInstance() == null)
            YYServiceCore.initWithGSLB(HMRContext.getAppContext(), HMRContext.appId, "", new ServiceProfileFactory() {
                @Override
                public LogProfile logProfile() {
                    return new LogProfile() {
                        @Override
                        public ILog getLog() {
                            return (String str) -> {
                                Logger.i("Service", str);
                            };
                        }

                        @Override
                        public String logPath() {
                            return null;
                        }

                        @Override
                        public boolean isLogCat() {
                            return false;
                        }
                    };
                }

                @Override
                public ChannelProfile channelProfile() {
                    return null;
                }
            }, null);
    }


    /**
     * 构造函数，必须传入通道服务的运行模式
     *
     * <br/><br/>
     * <table border=1>
     *   <tr><td><i>mode</i></td><td><i>运行模式</i></td></tr>
     *   <tr><td>{@link AutonomousMode}</td><td>自治模式，基础服务由SDK自己初始化</td></tr>
     *   <tr><td>{@link DelegateMode}</td><td>基础服务由外部提供</td></tr>
     * </table>
     *
     * @param mode 运行模式
     */
    public ServiceChannel(Mode mode) {
        // A null mode is rejected at once with AssertionFailedError, since open and close both
        // call into it.
        Assert.assertNotNull(mode);
        this.mode = mode;
    }

    @Override
    public void openService(@NonNull Completion completion) {
        // Push listeners are registered synchronously; opening runs later on HMRContext.work,
        // reads the current user when it runs, and reports its result to completion.
        YYServiceCore.getInstance().registUnicastListener(unicastNotifyHandler);
        YYServiceCore.getInstance().registBroadcastListener(bcNotifyHandler);

        HMRContext.work.async(() -> mode.performOpening(HMR.getMe(), completion));
    }

    @Override
    public void closeService() {
        // Unregisters the same listener objects added in openService, then lets the mode close
        // synchronously.
        YYServiceCore.getInstance().unregistBroadcastListener(bcNotifyHandler);
        YYServiceCore.getInstance().unregistUnicastListener(unicastNotifyHandler);
        mode.performClosing();
    }

    // --------------------------------------------------------------------- Channel -----------------------------------------------------------------------------------------------------


    @Override
    public void run(final Channel.RPC rpc) {

        // Captured now so the callbacks can tell whether the login user changed while the call was
        // in flight.
        final User currentMe = HMR.getMe();

        // 发起前，本地检测逻辑
        Error err = null;
        // The checks run in order and each one overwrites err, so only the last failure is
        // reported: no user and no network gives 1004, and null request bytes give the request
        // error regardless.
        if (currentMe == null) {
            err = new Error(1002, "Missing login user!");
        }
        if (!isNetworkConnected()) {
            err = new Error(1004, "Network disconnected");
        }
        byte[] data = null;
        try {
            // Any exception thrown during serialization is swallowed and treated the same as null
            // data.
            data = rpc.getRequestBytes();
        } catch (Throwable ignore) {
        }
        if (data == null) {
            err = new Error(1002, "Failed parsing data from request", rpc);
        }

        // Local failures reach the rpc synchronously on the caller's thread, and the core is never
        // contacted.
        if (err != null) {
            Log.e(TAG, Trace.once().method("runRPC").msg(err.toString()));
            rpc.handleError(err);
            return;
        }
        RPCTask.RequestParam requestParam = new RPCTask.RequestParam(
                "",
                rpc.serviceName(),
                rpc.getFunctionName(),
                data,
                rpc.protoType(),
                null,
                null,
                null
        );

        // The timestamp appears only in the start log; the short name is also the report key for
        // later errors.
        long timestamp = System.currentTimeMillis();
        String shortFunctionName = shortFunctionName(rpc);
        Log.i(TAG, Trace.once("start call rpc timestamp:%s, shortFunctionName:%s", timestamp, shortFunctionName));
        YYServiceCore.getInstance().rpcCall(requestParam, null, new IRPCChannel.RPCCallback<RPCTask.ResponseParam>() {
            @Override
            public void onSuccess(int seqId, RPCTask.ResponseParam responseParam) {

                // Results are handled on HMRContext.work, not on the core's callback thread.
                HMRContext.work.async(() -> {
                    Error err = null;
                    // Error mapping: a parse failure gives 2000, a HummerException supplies its
                    // own error, and any other throwable gives -1.
                    try {

                        // If HMR no longer reports the captured user as current, the response
                        // bytes are never parsed and the rpc gets 1000.
                        if (!HMR.isMe(currentMe)) {
                            err = new Error(1000, "RPC overdue!", rpc);
                        } else {
                            rpc.handleResponse(responseParam.mResponseData);
                        }
                    } catch (InvalidProtocolBufferException e) {
                        err = new Error(2000, "Protocol exceptions", e);
                    } catch (HummerException e) {
                        err = e.error;
                    } catch (Throwable e) {
                        err = new Error(-1, "Undefined exceptions", e);
                    }
                    // Only failures are reported, keyed by the short name with err.code; a handled
                    // response reports nothing.
                    if (err != null) {
                        rpc.handleError(err);

                        HiidoReporter.reportReturnCodeTemporary(shortFunctionName, 0L, err.code);
                    }
                });

            }

            @Override
            public void onFail(int seqId, int failtype, int code, Exception e) {
                HMRContext.work.async(() -> {
                    Error err;
                    // An overdue failure is only logged and passed to the rpc, and unlike the
                    // other failures it is not reported.
                    if (!HMR.isMe(currentMe)) {
                        err = new Error(1000, "RPC overdue!");
                        Log.w(TAG, err.desc);
                        rpc.handleError(err);
                        return;
                    }
                    // failtype 1 表示业务服务端失败，此时 code 为服务端返回码
                    if (failtype == 1) {
                        err = errorFromServiceFailure(false, code);
                    } else {
                        // For any other failtype, the failtype itself is mapped as an SDK code and
                        // code is not used; e.g. failtype -1 gives 1007.
                        err = errorFromServiceFailure(true, failtype);
                    }
                    rpc.handleError(err);

                    HiidoReporter.reportReturnCodeTemporary(shortFunctionName, 0L, err.code);
                });
            }
        });
    }

    /**
     * IMRPC instances supply their own function name for logs and reports; other RPCs fall back to
     * getFunctionName.
     */
    private static String shortFunctionName(RPC rpc) {
        return rpc instanceof IMRPC ? ((IMRPC) rpc).getHummerFunction() : rpc.getFunctionName();
    }

    @Override
    public void addNotificationHandler(NotificationHandler handler) {
        // Replaces any handler already stored under the same key.
        notifyHandlers.put(handler.serviceName() + handler.functionName(), handler);
    }

    @Override
    public void removeNotificationHandler(NotificationHandler handler) {
        // Removal goes by key, so it drops whatever handler holds that service/function pair, even
        // a different object; an unknown key does nothing.
        NotificationHandler handler1 = notifyHandlers.get(handler.serviceName() + handler.functionName());
        if (handler1 == null)
            return;
        notifyHandlers.remove(handler.serviceName() + handler.functionName());
    }

    @Override
    public void addStateListener(StateChangedListener listener) {
        // 状态 3 视为已连接，其余状态均视为断开
        IChannelListener.IChannelStatusNotify notify = channelStatus -> {
            if (channelStatus == 3) {
                listener.onChannelConnected();
            }else{
                listener.onChannelDisconnected();
            }
        };
        // Adding the same listener again replaces its map entry with the new callback.
        stateListeners.put(listener, notify);

        // new Handler() binds to the calling thread's Looper, so status callbacks are delivered
        // there, and the calling thread must have a Looper.
        YYServiceCore.getInstance().registChannelStatusListener(notify, new Handler());
    }

    @Override
    public void removeStateListener(StateChangedListener listener) {
        // A listener that was never added, or was already removed, is ignored.
        IChannelListener.IChannelStatusNotify notify = stateListeners.get(listener);
        if (notify == null)
            return;

        YYServiceCore.getInstance().unregistChannelStatusListener(notify);
        stateListeners.remove(listener);
    }

    // --------------------------------------------------------------------- Protected/Private Methods -------------------------------------------------------------------------------------

    private void onNotify(String service, String method, byte[] notifyMsg) {

        // The key is built the same way as in addNotificationHandler, service name plus uri;
        // pushes with no matching handler are dropped without logging.
        NotificationHandler handler = notifyHandlers.get(service + method);
        if (handler == null) {
            return;
        }
        // The handler runs on HMRContext.work, not on the core's callback thread.
        HMRContext.work.async(() -> handler.onNotify(notifyMsg));
    }

    /**
     * 检查当前活动网络是否可用
     *
     * @return 网络可用返回 true
     */
    private boolean isNetworkConnected() {

        // Returns true only when a manager exists, an active network exists, and that network
        // reports itself available.
        ConnectivityManager manager = (ConnectivityManager) HMRContext.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // manager, NetworkInfo 存在空指针问题
        if (manager == null) {
            return false;
        }
        NetworkInfo net = manager.getActiveNetworkInfo();
        if (net == null) {
            return false;
        }
        return net.isAvailable();
    }

    private Error errorFromServiceFailure(boolean isSdk, int code) {

        // SDK 失败码映射为 Hummer 错误码，未知的映射为 1003；服务端失败统一为 4000
        int errCode = isSdk
                ? new SparseIntArray() {{
            // Example: an SDK code of -3 gives 1005, an SDK code of -5 falls to the default 1003,
            // and a server code of 500 gives 4000 with the server description for 500.
            put(-1, 1007);
            put(-2, 1009);
            put(-3, 1005);
        }}.get(code, 1003)
                : 4000;
        // The description is looked up by the original code, not by the mapped Hummer code.
        return new Error(errCode, isSdk ? ConstCode.SdkResCode.desc(code) : ConstCode.SrvResCode.desc(code));
    }

    /**
     * Binds the logged-in user to the core with a token fetched on demand, and unbinds on close;
     * anonymous users skip both steps.
     */
    @SuppressWarnings({"WeakerAccess"})
    public static final class AutonomousMode implements Mode {

        // The chosen constant is passed unchanged to bind as the token type.
        public static final int NEW_UDB_TOKEN = 0; // 公网UDB加密后的token
        public static final int THIRD_USER_TOKEN = 1; // 为第三方预留
        public static final int YY_UDB_TOKEN = 2; // yy内网UDB登陆的token

        private final TokenProvider tokenProvider;
        private final int tokenType;

        public AutonomousMode(Context ctx, int tokenType, TokenProvider tokenProvider) {
            this.tokenProvider = tokenProvider;
            this.tokenType = tokenType;
        }

        @Override
        public void performOpening(@NonNull User user, @NonNull Completion completion) {
            if (user.isAnonymous()) { // Skip authentication for anonymous user
                CompletionUtils.dispatchSuccess(completion);
                return;
            }

            // The core calls fetchToken with the user id when it needs a token. A bind success
            // completes normally; a failure reports failType as the error code, with the
            // exception's localized message.
            YYServiceCore.getInstance().bind(user.getId(), tokenType, tokenProvider::fetchToken, new IRPCChannel.RPCCallback<BindTask.ResponseParam>() {
                @Override
                public void onSuccess(int requestId, BindTask.ResponseParam responseParam) {
                    CompletionUtils.dispatchSuccess(completion);
                }

                @Override
                public void onFail(int requestId, int failType, int resultCode, Exception e) {
                    CompletionUtils.dispatchFailure(completion, new Error(failType, e.getLocalizedMessage()));
                }
            });
        }

        @Override
        public void performClosing() {

            /**
             * 匿名用户不走认证，也不走去认证的流程
             */
            if (HMR.getMe().isAnonymous()) {
                return;
            }
            // The unbind result is ignored, and closing does not wait for it.
            YYServiceCore.getInstance().unBind(new IRPCChannel.RPCCallback<UnBindTask.ResponseParam>() {
                @Override
                public void onSuccess(int requestId, UnBindTask.ResponseParam responseParam) {

                }

                @Override
                public void onFail(int requestId, int failType, int resultCode, Exception e) {

                }
            });
        }

        // Supplies token bytes for a user id; bind uses it as a callback.
        public interface TokenProvider {
            byte[] fetchToken(long id);
        }
    }

    /**
     * 委托模式，使用方与其它业务共享基础服务，此模式无需TokenProvider，
     * 外部调用需保证#YYServiceCore.getInstance()始终不为空。
     */
    @SuppressWarnings({"WeakerAccess"})
    public static final class DelegateMode implements Mode {

        // Reports success at once without binding.
        @Override
        public void performOpening(@NonNull User user, @NonNull Completion completion) {
            CompletionUtils.dispatchSuccess(completion); // 基础服务已由外部保证
        }

        @Override
        public void performClosing() {
            // 不提供
        }
    }

    /**
     * 通道接入模式
     *
     * <br/>
     *
     * @see AutonomousMode
     * @see DelegateMode
     */
    @SuppressWarnings({"WeakerAccess", "JavadocReference"})
    public interface Mode {

        // Called on HMRContext.work from openService with the current user, and reports its result
        // through completion.
        void performOpening(@NonNull User me, @NonNull Completion completion);

        // Called synchronously from closeService, after the push listeners are unregistered.
        void performClosing();
    }
}
