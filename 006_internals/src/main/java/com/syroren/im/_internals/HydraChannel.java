/*
 * Adapts the Hummer/Hydra messaging library to the ChannelAdapter interface. init installs a log
 * bridge and starts Hummer if it is not yet available, then registers this object as a Hydra
 * listener. runRPC serializes a request, sends it through Hydra, and hands the response or error
 * back to the RPC on HMRContext.work. Hummer state changes are mapped to ChannelState, and
 * incoming unicast and group messages are forwarded to the delegate. The delegate and state fields
 * are shared by these paths: while no delegate is set, state changes and received messages are
 * dropped and the state field stays unchanged.
 */
package com.syroren.im._internals;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.google.protobuf.InvalidProtocolBufferException;
import com.syroren.im.Code;
import com.syroren.im.Data;
import com.syroren.im.DigitGroup;
import com.syroren.im.HMR;
import com.syroren.im.Hummer;
import com.syroren.im.Hydra;
import com.syroren.im.Message;
import com.syroren.im.ServiceId;
import com.syroren.im.Token;
import com.syroren.im._internals.channeladapter.ChannelAdapter;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im._internals.shared.HiidoReporter;
import com.syroren.im.model.completion.CompletionUtils;
import com.syroren.im.model.completion.RichCompletion;
import com.syroren.im.model.id.User;
import com.syroren.im.service.Channel;
import com.syroren.im.service.ChannelStateService;
import com.yy.platform.baseservice.IChannelListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class HydraChannel implements ChannelAdapter, Hydra.Listener {
    private static final String TAG = "HydraChannel";

    private static final String HYDRA_TAG = "HydraLogger";

    @Override
    public void init() {
        // Hummer is configured and initialized only while its state is Unavailable, so a later
        // init call skips this block; the Hydra listener below is still added on every call.
        if (com.syroren.im.Hummer.getState() == com.syroren.im.Hummer.State.Unavailable) {
            com.syroren.im.Hummer.setLogger(new com.syroren.im.Hummer.Logger() {
                @Override
                public void log(int level, String log) {
                    // Levels 2 and 3 are dropped, 4 to 6 map to info, warn and error, and any
                    // other level is silently ignored.
                    if (level == 2 || level == 3) {
                        // Verbose and debug logs from Hydra are ignored
                    } else if (level == 4) {
                        Log.i(HYDRA_TAG, log);
                    } else if (level == 5) {
                        Log.w(HYDRA_TAG, log);
                    } else if (level == 6) {
                        Log.e(HYDRA_TAG, log);
                    }
                }
            });

            com.syroren.im.Hummer.init(HMRContext.getAppContext(), HMRContext.appId, "", new com.syroren.im.Hummer.Delegate() {
                @Override
                public void onStateChanged(com.syroren.im.Hummer.State olds, com.syroren.im.Hummer.State news) {
                    // Both branches forward the transition unchanged, so every Hummer state change
                    // reaches notifyStateChanged.
                    if (news == com.syroren.im.Hummer.State.LogedIn) {
                        notifyStateChanged( olds, news);
                    } else {
                        notifyStateChanged( olds, news);
                    }
                }

                @Override
                public void onKickoff(int kickoffCode, String kickoffInfo) {

                }
            });
        }

        // This registration is what routes the onRecv callbacks below to the delegate.
        com.syroren.im.Hydra.hydra().addListener(this);
    }

    @Override
    public void open() {

    }

    @Override
    public void close() {

    }

    @Override
    public void runRPC(Channel.RPC rpc) {
        // The user is captured now so the callbacks can reject a result that arrives after the
        // logged-in user changed.
        User currentMe = HMR.getMe();
        com.syroren.im.Error error = null;
        byte[] requestPayLoad = null;
        // Serialization exceptions are swallowed; a null payload becomes error 1002, reported
        // through handleError before anything is sent.
        try {
            requestPayLoad = rpc.getRequestBytes();
        } catch (Throwable ignored) {
        }

        if (requestPayLoad == null) {
            error = new com.syroren.im.Error(1002, "Failed parsing data from request", rpc);
        }

        if (error != null) {
            Log.e(TAG, Trace.method("runRPC").msg(error.toString()));
            rpc.handleError(error);
            return;
        }

        try {
            requestPayLoad = rpc.getRequestBytes();
        } catch (Throwable ignored) {
        }

        ServiceId serviceId = new ServiceId(rpc.serviceName(), rpc.getFunctionName());
        // A null protoType is sent as an empty string in the Data body.
        String proto = rpc.protoType() == null ? "" : rpc.protoType();
        Data body = new Data(proto, requestPayLoad);
        Message requestMessage = new Message(body);

        // Computed once so both callbacks report under the same name; for an IMRPC this is its
        // Hummer function name rather than the RPC function name.
        final String shortFunctionName = shortFunctionName(rpc);

        com.syroren.im.Hydra.hydra().rpc(serviceId, requestMessage, new com.syroren.im.Hydra.RPCCompletion() {
            @Override
            public void onSuccess(long requestId, ServiceId serviceId, Message responseMessage) {
                // Results are handled on HMRContext.work rather than on the thread Hydra calls
                // back on.
                HMRContext.work.async(new Runnable() {
                    @Override
                    public void run() {
                        com.syroren.im.Error error = null;
                        // A changed user gives error 1000; a protobuf parse failure gives 2000, a
                        // HummerException supplies its own error, and anything else gives -1.
                        try {
                            if (!HMR.isMe(currentMe)) {
                                error = new com.syroren.im.Error(1000, "RPC overdue!", rpc);
                            } else {
                                rpc.handleResponse(responseMessage.getBody().getData());
                            }
                        } catch (InvalidProtocolBufferException e) {
                            error = new com.syroren.im.Error(2000, "Protocol exceptions", e);
                        } catch (HummerException e) {
                            error = e.error;
                        } catch (Throwable t) {
                            error = new com.syroren.im.Error(-1, "Undefined exceptions", t);
                        }

                        // Only failures are reported to HiidoReporter; a successfully handled
                        // response is not reported here.
                        if (error != null) {
                            rpc.handleError(error);
                            HiidoReporter.batchReportReturnCode(shortFunctionName, 0L, error.code);
                        }
                    }
                });
            }

            @Override
            public void onFailed(long requestId, ServiceId serviceId, Code code, Message requestMessage) {
                HMRContext.work.async(new Runnable() {
                    @Override
                    public void run() {
                        // A stale result after a user change is passed to handleError as error
                        // 1000 but is not reported to HiidoReporter.
                        if (!HMR.isMe(currentMe)) {
                            com.syroren.im.Error err = new com.syroren.im.Error(1000, "RPC overdue!");
                            Log.w(TAG, err.desc);
                            rpc.handleError(err);
                            return;
                        }

                        // The library's failure Code supplies both the error number and its
                        // description.
                        com.syroren.im.Error error = new com.syroren.im.Error(code.getValue(), code.getDesc());
                        rpc.handleError(error);
                        HiidoReporter.batchReportReturnCode(shortFunctionName, 0L, error.code);
                    }
                });
            }
        });
    }

    @Override
    public void subscribeGroupcasts(@NonNull Set<String> groups, @Nullable HMR.Completion completion) {
        // The set is copied into a list, and success is dispatched right after the call without
        // waiting for any server confirmation; RichCompletion wraps a possibly null completion.
        com.syroren.im.Hydra.hydra().subscribeStrGroups(new ArrayList<>(groups));
        CompletionUtils.dispatchSuccess(new RichCompletion(completion));
    }

    @Override
    public void unsubscribeGroupcasts(@NonNull Set<String> groups, @Nullable HMR.Completion completion) {
        com.syroren.im.Hydra.hydra().unsubscribeStrGroups(new ArrayList<>(groups));
        CompletionUtils.dispatchSuccess(new RichCompletion(completion));
    }

    @Override
    public void subscribeDigitGroups(List<Pair<Long, Long>> groups, RichCompletion completion) {
        // Each pair becomes a DigitGroup built from its first and second values; an empty list
        // still makes the call and reports success.
        List<DigitGroup> grps = new ArrayList<>();
        for (Pair<Long, Long> group : groups) {
            grps.add(new DigitGroup(group.first, group.second));
        }

        Hydra.hydra().subscribeDigitGroups(grps);

        CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public void unsubcribeDigitGroups(List<Pair<Long, Long>> groups, RichCompletion completion) {
        List<DigitGroup> grps = new ArrayList<>();
        for (Pair<Long, Long> group : groups) {
            grps.add(new DigitGroup(group.first, group.second));
        }

        Hydra.hydra().unsubscribeDigitGroups(grps);

        CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public void login(long uid,int tokenType, IChannelListener.ITokenProvider tokenProvider, RichCompletion completion) {
        // The token is built only when Hummer asks for it, and the caller's provider is queried
        // for this uid each time.
        com.syroren.im.Hummer.login(uid, new Token.Provider() {
            @Override
            public Token getToken() {
                // tokenType 0 selects Overseas and 2 selects Domestic; any other value, for
                // example 1, keeps the Suncloud default.
                com.syroren.im.Token.Type type = com.syroren.im.Token.Type.Suncloud;
                if (tokenType == 0) {
                    type = com.syroren.im.Token.Type.Overseas;
                } else if(tokenType == 2) {
                    type = com.syroren.im.Token.Type.Domestic;
                }
                return new com.syroren.im.Token(type, tokenProvider.getToken(uid));
            }
        }, new com.syroren.im.Hummer.Completion() {
            @Override
            public void onSuccess() {
                CompletionUtils.dispatchSuccess(completion);
            }

            @Override
            public void onFailed(Code code) {
                // A login failure is turned into an Error carrying the library Code's value and
                // description.
                CompletionUtils.dispatchFailure(completion, new com.syroren.im.Error(code.getValue(), code.getDesc()));
            }
        });
    }

    @Override
    public void logout() {
        com.syroren.im.Hummer.logout();
    }

    @Override
    public void setDelegate(ChannelAdapter.Delegate delegate) {
        // Until this is set, state notifications and received messages are discarded.
        this.delegate = delegate;
    }

    @Override
    public ChannelStateService.ChannelState getState() {
        // Returns the value last stored by notifyStateChanged, or Disconnected if none has been
        // stored yet.
        return this.state;
    }

    private void notifyStateChanged(com.syroren.im.Hummer.State fromState, com.syroren.im.Hummer.State newState) {
        if (delegate != null) {
            // The callback chosen here and the mapped state can differ: Connecting or LoggingIn
            // fires onChannelDisconnected but stores Connecting, while Anonymous fires
            // onPreChannelConnected and also stores Connecting.
            if (newState == com.syroren.im.Hummer.State.Anonymous) {
                delegate.onPreChannelConnected();
            } else if (newState == com.syroren.im.Hummer.State.LogedIn) {
                delegate.onChannelConnected();
            } else {
                delegate.onChannelDisconnected();
            }

            ChannelStateService.ChannelState cState;
            switch (newState) {
                // Any Hummer state not listed below, such as Unavailable, maps to Disconnected.
                default:
                    cState = ChannelStateService.ChannelState.Disconnected;
                    break;
                case Connecting:
                case Anonymous:
                case LoggingIn:
                    cState = ChannelStateService.ChannelState.Connecting;
                    break;
                case LogedIn:
                    cState = ChannelStateService.ChannelState.Connected;
                    break;
            }

            // The field is updated before onStateChanged so a delegate calling getState from that
            // callback sees the new value.
            this.state = cState;
            delegate.onStateChanged(cState);
        }
    }

    @Override
    public void onRecv(ServiceId serviceId, Message unicastMessage) {
        if (delegate != null) {
            // Only service name, function name and body bytes are forwarded, so the delegate
            // receives unicast and group messages through the same call.
            delegate.onRecv(serviceId.getServiceName(), serviceId.getFunctionName(), unicastMessage.getBody().getData());
        }
    }

    @Override
    public void onRecv(ServiceId serviceId, String group, Message broadcastMessage) {
        if (delegate != null) {
            // The string group name is not passed on to the delegate.
            delegate.onRecv(serviceId.getServiceName(), serviceId.getFunctionName(), broadcastMessage.getBody().getData());
        }
    }

    @Override
    public void onRecv(ServiceId serviceId, DigitGroup group, Message broadcastMessage) {
        if (delegate != null) {
            // The digit group is likewise dropped; only the service, function and payload reach
            // the delegate.
            delegate.onRecv(serviceId.getServiceName(), serviceId.getFunctionName(), broadcastMessage.getBody().getData());
        }
    }

    @Override
    public long getLastSyncServerTs() {
        // Returns the device clock at call time, not a stored value.
        return System.currentTimeMillis();
    }

    @Override
    public long getAlignmentServerTs() {
        // Also the device clock, identical in source to getLastSyncServerTs.
        return System.currentTimeMillis();
    }

    @Override
    public long getInstanceId() {
        // Always 0 in this adapter.
        return 0;
    }

    @Override
    public void setLBSServerIP(String ip) {
        Log.i(HYDRA_TAG, "set lbs server ip: " + ip);
        // Forwards the address to Hummer after logging it under the Hydra tag.
        com.syroren.im.Hummer.setLBSServerIP(ip);
    }

    private static String shortFunctionName(Channel.RPC rpc) {
        return rpc instanceof IMRPC ? ((IMRPC) rpc).getHummerFunction() : rpc.getFunctionName();
    }

    /**
     * Starts as Disconnected and changes only through notifyStateChanged while a delegate is set.
     */
    private ChannelStateService.ChannelState state = ChannelStateService.ChannelState.Disconnected;
    private ChannelAdapter.Delegate delegate;
}
