/*
 * Connects the IM layer to the service core's RPC channel: it sends RPC requests, relays pushed
 * notifications, manages string-group subscriptions and reports channel state changes. A pluggable
 * Mode decides what opening and closing the channel means for the user. openService registers the
 * three push listeners and then runs the mode's opening on the work queue. closeService
 * unregisters them and then runs the mode's closing. RPC results, push messages and RPC failures
 * are all handed to the work queue before reaching callers. The notification-handler list and the
 * state-listener map are static, so every instance shares them.
 */
package com.syroren.im._internals.channel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.SparseIntArray;

import com.google.protobuf.InvalidProtocolBufferException;
import com.syroren.im.HMR;
import com.syroren.im._internals.HMRContext;
import com.syroren.im._internals.HummerException;
import com.syroren.im._internals.IMRPC;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im._internals.services.user.UserService;
import com.syroren.im._internals.shared.HiidoReporter;
import com.syroren.im.model.auth.TokenProvider;
import com.syroren.im.model.completion.CompletionUtils;
import com.syroren.im.model.completion.RichCompletion;
import com.syroren.im.model.id.User;
import com.syroren.im.service.Channel;
import com.yy.platform.baseservice.ConstCode;
import com.yy.platform.baseservice.IChannelListener;
import com.yy.platform.baseservice.IRPCChannel;
import com.yy.platform.baseservice.YYServiceCore;
import com.yy.platform.baseservice.profile.ChannelProfile;
import com.yy.platform.baseservice.profile.LogProfile;
import com.yy.platform.baseservice.profile.ServiceProfileFactory;
import com.yy.platform.baseservice.task.BindTask;
import com.yy.platform.baseservice.task.BroadSubOrUnSubTaskV2;
import com.yy.platform.baseservice.task.RPCTask;
import com.yy.platform.baseservice.task.UnBindTask;
import com.yy.platform.baseservice.utils.UserGroupTypeString;
import com.yy.yylogger.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServiceChannel implements Channel {
  private static final String TAG = "ServiceChannel";

  /**
   * Strategy for binding a user when the channel opens and releasing that binding when it closes;
   * openService calls performOpening on the work queue, and closeService calls performClosing
   * synchronously.
   */
  public interface Mode {
    void performOpening(@NonNull User user, @NonNull RichCompletion completion);
    void performClosing();
  }

  /**
   * Open completes
   **/
  public static final class DelegateMode implements Mode {
    @Override
    public void performOpening(@NonNull User user, @NonNull RichCompletion completion) {
      // Opening succeeds at once with no binding, whoever the user is, and closing has nothing to
      // undo.
      CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public void performClosing() {
    }
  }

  /**
   * Binds the user to the service channel itself
   **/
  public static final class AutonomousMode implements Mode {
    /**
     * One of these values is stored as tokenType and handed unchanged to bind as the token type.
     */
    public static final int NEW_UDB_TOKEN   = 0;
    public static final int THIRD_USER_TOKEN = 1;
    public static final int YY_UDB_TOKEN     = 2;

    /**
     * bind calls this lazily through the ITokenProvider adapter, passing the uid the core asks
     * for, so the token is fetched when the core needs it rather than when opening starts.
     */
    private final TokenProvider tokenProvider;

    private final int tokenType;

    public AutonomousMode(int tokenType, TokenProvider tokenProvider) {
      this.tokenProvider = tokenProvider;
      this.tokenType = tokenType;
    }

    @Override
    public void performOpening(@NonNull User user, @NonNull RichCompletion completion) {
      // Anonymous users are not bound
      if (user.isAnonymous()) {
        CompletionUtils.dispatchSuccess(completion);
        return;
      }
      // bind is keyed by the user id; its callback completes the RichCompletion, so opening
      // finishes only when the core answers.
      YYServiceCore.getInstance().bind(
          user.getId(),
          tokenType,
          new IChannelListener.ITokenProvider() {
            @Override
            public byte[] getToken(long uid) {
              return tokenProvider.getToken(uid);
            }
          },
          new IRPCChannel.RPCCallback<BindTask.ResponseParam>() {
            @Override
            public void onSuccess(int i, BindTask.ResponseParam param) {
              CompletionUtils.dispatchSuccess(completion);
            }

            @Override
            public void onFail(int i, int sdkResCode, int srvResCode, Exception e) {
              // Only the SDK result code is kept in the error; srvResCode is dropped here.
              CompletionUtils.dispatchFailure(completion, new com.syroren.im.Error(sdkResCode, e.getLocalizedMessage()));
            }
          }
      );
    }

    @Override
    public void performClosing() {
      // Uses the user who is current at close time, not the user passed to performOpening.
      User me = HMR.getMe();
      if (me.isAnonymous()) return;
      // The unbind result is ignored either way, so closing neither waits for nor reports the
      // outcome.
      YYServiceCore.getInstance().unBind(new IRPCChannel.RPCCallback<UnBindTask.ResponseParam>() {
        @Override
        public void onSuccess(int i, UnBindTask.ResponseParam param) {

        }

        @Override
        public void onFail(int i, int sdkResCode, int srvResCode, Exception e) {

        }
      });
    }
  }

  /**
   * Maps each caller's listener to the core-side wrapper built for it, so removeStateListener can
   * unregister that same wrapper instance.
   */
  private static Map<Channel.StateChangedListener, IChannelListener.IChannelStatusNotify> stateListeners = new HashMap<>();
  private static List<NotificationHandler> notifyHandlers = new LinkedList<>();

  /**
   * Callers must pass a non-null mode, because openService and closeService call it without a
   * check.
   */
  private Mode mode;

  @Override
  public Class[] staticDependencies() {
    return null;
  }

  @Override
  public Class[] inherentDynamicDependencies() {
    // UserService is the only declared dependency; the other two dependency lists are null.
    return new Class[]{UserService.class};
  }

  @Override
  public Class[] plantingDynamicDependencies() {
    return null;
  }

  @Override
  public void initService() {
    // Only AutonomousMode sets up the core here, and only when getInstance() still returns null,
    // so a second call or an existing core skips initialization; DelegateMode does nothing in this
    // method.
    if (mode instanceof AutonomousMode) {
      com.yy.yylogger.Logger.createModule("Service", false);
      if (YYServiceCore.getInstance() == null) {
        YYServiceCore.initWithGSLB(
            HMRContext.getAppContext(),
            HMRContext.appId,
            "",
            new ServiceProfileFactory() {
              @Override
              public LogProfile logProfile() {
                // Core log lines go to the "Service" logger module created above, with no log file
                // path and logcat output turned off.
                return new LogProfile() {
                  @Override
                  public ILog getLog() {
                    return new ILog() {
                      @Override
                      public void outputLog(String log) {
                        Logger.i("Service", log);
                      }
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
            },
            null
        );
      }
    }
  }

  public ServiceChannel(Mode mode) {
    // A null mode is logged but still stored.
    if (null == mode) {
      Log.e(TAG, Trace.once().method(TAG).info("mode", "null"));
    }
    this.mode = mode;
  }

  @Override
  public void openService(@NonNull final RichCompletion completion) {
    // Listeners are registered before opening starts, so pushes that arrive while the user is
    // being bound still reach onNotify.
    YYServiceCore.getInstance().registUnicastListener(unicastNotifyHandler);
    YYServiceCore.getInstance().registBroadcastListener(bcNotifyHandler);
    YYServiceCore.getInstance().registBroadcastListener(strGroupBroadcastNotifyHandler);

    HMRContext.work.async("ServiceChannel::openService", new Runnable() {
      @Override
      public void run() {
        mode.performOpening(HMR.getMe(), completion);
      }
    });
  }

  @Override
  public void closeService() {
    YYServiceCore.getInstance().unregistBroadcastListener(bcNotifyHandler);
    YYServiceCore.getInstance().unregistUnicastListener(unicastNotifyHandler);
    YYServiceCore.getInstance().unregistBroadcastListener(strGroupBroadcastNotifyHandler);

    // Listeners are removed first, so no further pushes are dispatched while the mode closes.
    mode.performClosing();
  }

  @Override
  public void run(final RPC rpc) {
    // The user is captured before the call, so callbacks can detect that the login changed in the
    // meantime.
    final User currentMe = HMR.getMe();
    com.syroren.im.Error error = null;
    // The checks do not return early: a later failure overwrites an earlier one, so a request that
    // cannot produce bytes reports the parsing error even when the user and network checks also
    // failed.
    if (currentMe == null) {
      error = new com.syroren.im.Error(1002, "Missing login user!");
    }
    if (!isNetworkConnected()) {
      error = new com.syroren.im.Error(1004, "Network disconnected");
    }
    byte[] bytes = null;
    try {
      // Any exception from serialization is swallowed and treated like null bytes.
      bytes = rpc.getRequestBytes();
    } catch (Throwable e) {
      // ignored
    }
    if (bytes == null) {
      error = new com.syroren.im.Error(1002, "Failed parsing data from request", rpc);
    }
    if (error != null) {
      Log.e(TAG, Trace.once().method("runRPC").msg(error.toString()));
      rpc.handleError(error);
      return;
    }
    RPCTask.RequestParam requestParam = new RPCTask.RequestParam(
        "",
        rpc.serviceName(),
        rpc.getFunctionName(),
        bytes,
        rpc.protoType(),
        null,
        null,
        null
    );
    // The timestamp and short name are used only for the start log, task names and return-code
    // reports.
    final long timestamp = System.currentTimeMillis();
    final String shortFunctionName = shortFunctionName(rpc);
    Log.i(TAG, Trace.once(
        "start call rpc timestamp:%s, shortFunctionName:%s",
        timestamp,
        shortFunctionName
    ));
    YYServiceCore.getInstance().rpcCall(requestParam, null,
      new IRPCChannel.RPCCallback<RPCTask.ResponseParam>() {

        @Override
        public void onSuccess(int i, final RPCTask.ResponseParam response) {
          HMRContext.work.async("ServiceChannel::rpcSuccess:" + shortFunctionName, new Runnable() {
            @Override
            public void run() {
              com.syroren.im.Error error = null;
              try {
                // A response that arrives after the login has switched to another user is turned
                // into error 1000 instead of being handled.
                if (!HMR.isMe(currentMe)) {
                  error = new com.syroren.im.Error(1000, "RPC overdue!", rpc);
                } else {
                  rpc.handleResponse(response.mResponseData);
                }
              } catch (InvalidProtocolBufferException ipbe) {
                error = new com.syroren.im.Error(2000, "Protocol exceptions", ipbe);
              } catch (HummerException he) {
                error = he.error;
              } catch (Throwable t) {
                error = new com.syroren.im.Error(-1, "Undefined exceptions", t);
              }
              // Reporting happens only on the error path, so successful calls are not reported
              // here.
              if (error != null) {
                rpc.handleError(error);
                HiidoReporter.reportReturnCodeTemporary(shortFunctionName, 0, error.code);
              }
            }
          });
        }

        @Override
        public void onFail(int j, final int sdkResCode, final int srvResCode, Exception e) {
          HMRContext.work.async("ServiceChannel::rpcFail:" + shortFunctionName, new Runnable() {
            @Override
            public void run() {
              if (!HMR.isMe(currentMe)) {
                com.syroren.im.Error error = new com.syroren.im.Error(1000, "RPC overdue!");
                Log.w(TAG, error.desc);
                rpc.handleError(error);
                return;
              }
              com.syroren.im.Error error;
              // Any SDK result other than 1 is treated as an SDK failure; exactly 1 means the
              // server's code decides. For example, sdkResCode -2 maps to 1009, while sdkResCode 1
              // with any srvResCode gives 4000.
              if (sdkResCode != 1) {
                error = errorFromServiceFailure(true, sdkResCode);
              } else {
                error = errorFromServiceFailure(false, srvResCode);
              }
              rpc.handleError(error);
              HiidoReporter.reportReturnCodeTemporary(shortFunctionName, 0, error.code);
            }
          });
        }
      }
    );
  }

  @Override
  public void addNotificationHandler(NotificationHandler notificationHandler) {
    // The list is static, so a handler added through one instance receives pushes from every
    // instance.
    notifyHandlers.add(notificationHandler);
  }

  @Override
  public void removeNotificationHandler(NotificationHandler notificationHandler) {
    notifyHandlers.remove(notificationHandler);
  }

  @Override
  public void subscribeGroupcast(String group, final RichCompletion completion) {
    Set<UserGroupTypeString> groups = new HashSet<>();
    // The single group string is wrapped into a one-element set, because the core subscribes by
    // set.
    groups.add(new UserGroupTypeString(group));

    YYServiceCore.getInstance().subscribeStrBroadcast(groups, new IRPCChannel.RPCCallback<BroadSubOrUnSubTaskV2.ResponseParam>() {
      @Override
      public void onSuccess(int j, BroadSubOrUnSubTaskV2.ResponseParam responseParam) {
        CompletionUtils.dispatchSuccess(completion);
      }

      @Override
      public void onFail(int i, int sdkResCode, int srvResCode, Exception e) {
        // As in bind, only the SDK code reaches the completion.
        CompletionUtils.dispatchFailure(completion, new com.syroren.im.Error(sdkResCode, e.getLocalizedMessage()));
      }
    });
  }

  @Override
  public void unSubscribeGroupcast(String group, final RichCompletion completion) {
    Set<UserGroupTypeString> groups = new HashSet<>();
    groups.add(new UserGroupTypeString(group));

    YYServiceCore.getInstance().unSubscribeStrBroadcast(groups, new IRPCChannel.RPCCallback<BroadSubOrUnSubTaskV2.ResponseParam>() {
      @Override
      public void onSuccess(int j, BroadSubOrUnSubTaskV2.ResponseParam responseParam) {
        CompletionUtils.dispatchSuccess(completion);
      }

      @Override
      public void onFail(int i, int sdkResCode, int srvResCode, Exception e) {
        CompletionUtils.dispatchFailure(completion, new com.syroren.im.Error(sdkResCode, e.getLocalizedMessage()));
      }
    });
  }

  @Override
  public void addStateListener(final StateChangedListener listener) {
    // Any status other than 6 counts as disconnected, so the listener may be told it is
    // disconnected several times in a row.
    final IChannelListener.IChannelStatusNotify statusNotify = new IChannelListener.IChannelStatusNotify() {
      @Override
      public void onStatus(int i) {
        // 6: channel connected and bound
        if (i == 6) {
          listener.onChannelConnected();
        } else {
          listener.onChannelDisconnected();
        }
      }
    };
    stateListeners.put(listener, statusNotify);
    // The no-argument Handler binds to the calling thread's Looper, so the caller must have one,
    // and status callbacks run on that thread.
    YYServiceCore.getInstance().registChannelStatusListener(statusNotify, new Handler());
  }

  @Override
  public void removeStateListener(StateChangedListener listener) {
    final IChannelListener.IChannelStatusNotify statusNotify = stateListeners.get(listener);
    // A listener that was never added, or was already removed, is ignored.
    if (statusNotify == null) {
      return;
    }
    YYServiceCore.getInstance().unregistChannelStatusListener(statusNotify);
    stateListeners.remove(listener);
  }

  private final IChannelListener.IServiceBroadcastNotify bcNotifyHandler = new IChannelListener.IServiceBroadcastNotify() {
    @Override
    public void onBroadCast(long seq, long channelId, long extra, String service, String function, String successUids, byte[] bytes) {
      // The broadcast seq, channel id, extra and uid fields are dropped; handlers see only the
      // service, the function and the payload.
      onNotify(service, function, bytes);
    }
  };

  private final IChannelListener.IServiceUnicastNotify unicastNotifyHandler = new IChannelListener.IServiceUnicastNotify() {
    @Override
    public void onUnicast(long seq, String service, String function, String extra, byte[] bytes) {
      onNotify(service, function, bytes);
    }
  };

  private final IChannelListener.IServiceStrGroupBroadcastNotify strGroupBroadcastNotifyHandler = new IChannelListener.IServiceStrGroupBroadcastNotify() {
    @Override
    public void onBroadCastFromStrGroup(long seq, String strGroup, String service, String function, String extra, byte[] bytes) {
      // String-group pushes lose the group name and extra, so handlers cannot tell them apart from
      // the other push kinds.
      onNotify(service, function, bytes);
    }
  };

  private static String shortFunctionName(RPC rpc) {
    // IMRPC requests are labelled by their own function name, and any other RPC by its wire
    // function name.
    return rpc instanceof IMRPC ? ((IMRPC) rpc).getHummerFunction() : rpc.getFunctionName();
  }

  private void onNotify(final String serviceName, final String functionName, final byte[] bs) {
    HMRContext.work.async("ServiceChannel::onNotify:" + serviceName + "/" + functionName, new Runnable() {
      @Override
      public void run() {
        // Every registered handler gets each push in list order, on the work queue rather than the
        // core's callback thread.
        for (NotificationHandler handler : notifyHandlers) {
          handler.onNotify(serviceName, functionName, bs);
        }
      }
    });
  }

  private boolean isNetworkConnected() {
    Context context = HMRContext.getAppContext();
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A missing connectivity service or no active network both count as disconnected.
    if (cm == null) return false;
    //Get current network information
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    if (activeNetwork == null) return false;
    //Is the network available
    return activeNetwork.isAvailable();
  }

  private com.syroren.im.Error errorFromServiceFailure(boolean sdkError, int code) {
    String desc = null;
    int cd;
    // Server failures all become code 4000 and keep only the server's description for the raw
    // code.
    if (!sdkError) {
      cd = 4000;
      desc = ConstCode.SrvResCode.desc(code);
    } else {
      SparseIntArray mapping = new SparseIntArray(){{
        put(-1, 1007);
        put(-2, 1009);
        put(-3, 1005);
      }};
      desc = ConstCode.SdkResCode.desc(code);
      // SDK codes -1, -2 and -3 map to 1007, 1009 and 1005; any other code falls back to 1003. For
      // example, -7 gives 1003.
      cd = mapping.get(code, 1003);
    }
    return new com.syroren.im.Error(cd, desc);
  }
}
