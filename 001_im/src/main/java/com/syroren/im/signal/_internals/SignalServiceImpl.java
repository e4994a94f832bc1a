/*
 * Receives and sends peer-to-peer signal messages as a service run by the SDK's service provider.
 * initService registers a parser extension with ChatServiceImpl and adds a private MQ source.
 * Incoming gateway push requests and Im.Msg payloads whose action is 1000000 are decoded into
 * signal Message objects and handed to the registered listeners on the main dispatch queue.
 * Outgoing sends and online-status queries first check the SDK state and whether the current user
 * is anonymous, then run an RPC on the Channel service. The listener set is shared between caller
 * threads and the main queue, so every access to its contents locks on the set itself.
 */
package com.syroren.im.signal._internals;

import android.support.annotation.NonNull;

import com.google.protobuf.ByteString;
import com.syroren.im.HMR;
import com.syroren.im._internals.HMRContext;
import com.syroren.im._internals.Objects;
import com.syroren.im._internals.chatsvc.ChatServiceImpl;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im._internals.mq.Source;
import com.syroren.im._internals.proto.Im;
import com.syroren.im._internals.proto.Push;
import com.syroren.im._internals.proto.Signal;
import com.syroren.im._internals.shared.DispatchQueue;
import com.syroren.im._internals.shared.ServiceProvider;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.completion.CompletionUtils;
import com.syroren.im.model.completion.RichCompletion;
import com.syroren.im.model.completion.RichCompletionArg;
import com.syroren.im.model.id.User;
import com.syroren.im.model.signal.SendingOptions;
import com.syroren.im.service.Channel;
import com.syroren.im.service.MQService;
import com.syroren.im.signal.SignalService;
import com.syroren.im.signal._internals.rpc.RPCQueryUserState;
import com.syroren.im.signal._internals.rpc.RPCSendP2PSignalMessage;

import java.util.HashSet;

public class SignalServiceImpl implements ServiceProvider.Service, SignalService {

    private static final String TAG = "SignalService";
    /**
     * Listeners told about each received signal. addListener and removeListener change it under
     * its own lock, and dispatch takes the same lock to clone it, so it is never read while being
     * changed. Being a set, adding a listener that equals one already present leaves a single
     * entry.
     */
    private final HashSet<SignalService.Listener> mMessageListeners = new HashSet<>();

    // Register a ParserExtension, for parsing signal message while caught any
    // IM request or notification.
    private void registerChatServiceExtensions() {
        // The anonymous extension serves two entry points, gateway requests by name and Im.Msg
        // payloads from an MQ source, and both return null on every path.
        ChatServiceImpl.registerParserExtension(new ChatServiceImpl.ParserExtension() {
            @Override
            public String toString() {
                return SignalServiceImpl.class.getSimpleName();
            }

            @Override
            public Message parseMessage(String domain, String method, byte[] content) {
                // Joining domain "service_api_gateway" and method
                // "cim.proto.PushService.UnreliableIMPushMsg" with '/' yields exactly IM_URI; any
                // other name goes straight to the final return null.
                String name = domain + '/' + method;
                if (Objects.equals(name, IM_URI)) {
                    // Parse UnreliableIMPushMsgRequest
                    try {
                        // Messages coming from a different region/envType/envName are ignored.
                        Push.UnreliableIMPushMsgRequest m =
                                Push.UnreliableIMPushMsgRequest.newBuilder().mergeFrom(content).build();
                        // The environment check runs only when envName is non-empty, so a request
                        // with an empty envName is parsed whatever its region and envType.
                        if (m.getEnvName() != null && !m.getEnvName().isEmpty()) {
                            // Both sides are compared as Region.toString() strings, so the remote
                            // "region/envType/envName" and the local region are rendered by the
                            // same method before the comparison.
                            HMRContext.Region remoteEnv = HMRContext.Region.make(
                                    m.getRegion() + "/" + m.getEnvType() + "/" + m.getEnvName());
                            String localEnvString = HMRContext.region.toString();
                            String remoteEnvString = remoteEnv.toString();
                            if (!Objects.equals(remoteEnvString, localEnvString)) {
                                Log.i(TAG, Trace.once().method("parseMessage")
                                        .msg("Ignored parse of different env")
                                        .info("localEnv", localEnvString)
                                        .info("remoteEnv", remoteEnvString));
                                return null;
                            }
                        }

                        // Only this action value carries a signal payload; any other action is
                        // logged and dropped.
                        if (m.getMsg().getAction() == 1000000) {
                            parseSignalMessage(m.getMsg().getContent(), m.getMsg().getTimestamp());
                        } else {
                            Log.i(TAG, Trace.once().method("parseMessage")
                                    .msg("Unregonized action for unreliable message"));
                        }
                        return null;

                    } catch (Throwable t) {
                        // Exceptions from mergeFrom or from decoding the signal payload are logged
                        // here rather than passed back to the ChatServiceImpl caller.
                        Log.e(TAG, Trace.once("Failed parsing UnreliableIMPushMsgRequest")
                                .info("Exception", t));
                        return null;
                    }
                } else {
                    return null;
                }
            }

            @Override
            public Message parseMessage(Im.Msg msg, com.syroren.im._internals.mq.Source source) {
                try {
                    if (msg.getAction() == 1000000) {
                        // The source-aware overload is used so that signals attributed to
                        // shared-mode sources can be skipped.
                        parseSignalMessage(msg.getContent(), msg.getTimestamp(), source);
                        return null;
                    } else {
                        return null;
                    }
                } catch (Throwable t) {
                    // Logs the raw content ByteString with only the exception message, not the
                    // stack trace.
                    Log.e(TAG, Trace.once().method("parse")
                            .info("action", msg.getAction())
                            .info("msg", msg.getContent())
                            .info("exception", t.getMessage()));
                    return null;
                }
            }
        });
    }

    private void parseSignalMessage(ByteString content, long timestamp,
            com.syroren.im._internals.mq.Source source) {
        if (source.getMode() instanceof Source.Shared) {
            // Signals from shared-mode sources are ignored.
            return;
        } else {
            parseSignalMessage(content, timestamp);
        }
    }

    private void parseSignalMessage(ByteString content, long timestamp) {
        // mergeFrom throws on malformed bytes; both parseMessage callers catch this and log it.
        Signal.SignalMessage m = Signal.SignalMessage.newBuilder().mergeFrom(content).build();
        final com.syroren.im.model.signal.Message message =
                new com.syroren.im.model.signal.Message(m.getType(), m.getContent().toByteArray());
        // The server-accepted time comes from the enclosing push message's timestamp, not from the
        // signal payload.
        message.setServerAcceptedTs(timestamp);
        message.setAppExtras(m.getExtensionsMap());
        final User fromUser = new User(m.getFromUid());

        // Listeners run later on the main queue, so this returns before any listener has seen the
        // message.
        notifyReceivedMessage(message, fromUser);
    }

    @Override
    public void queryOnlineStatusForUser(final @NonNull User user,
            final @NonNull HMR.CompletionArg<Boolean> completionArg) {
        Log.i(TAG, Trace.once().method("queryOnlineStatusForUser").info("user", user.getId()));

        RichCompletionArg<Boolean> completion = new RichCompletionArg<>(
                completionArg, "SignalService::queryOnlineStatusForUser");

        // Fails with error 1011 before any RPC when the SDK isn't opened or the current user is
        // anonymous; the failure reaches the caller through CompletionUtils.
        if (HMR.getState() != HMR.State.Opened || HMR.getMe().isAnonymous()) {
            CompletionUtils.dispatchFailure(completion,
                    new com.syroren.im.Error(1011, "User not login, or using anonymous mode"));
            return;
        }
        // From here the RPC object holds the completion and reports the query result through it.
        HMR.getService(Channel.class).run(new RPCQueryUserState(user, completion));
    }

    @Override
    public void send(final @NonNull com.syroren.im.model.signal.Message message, final @NonNull User targetUser,
            final @NonNull SendingOptions options, final @NonNull HMR.Completion completionRoutine) {
        RichCompletion completion = new RichCompletion(completionRoutine,
                "SignalService::sendMessage");
        // Same precondition as queryOnlineStatusForUser, failing with the same 1011 error.
        if (HMR.getState() != HMR.State.Opened || HMR.getMe().isAnonymous()) {
            CompletionUtils.dispatchFailure(completion,
                    new com.syroren.im.Error(1011, "User not login, or using anonymous mode"));
            return;
        }
        HMR.getService(Channel.class).run(
                new RPCSendP2PSignalMessage(message, options, targetUser, completion));
    }

    @Override
    public void addListener(Listener listener) {
        synchronized (mMessageListeners) {
            mMessageListeners.add(listener);
        }
        Log.i(TAG, Trace.once().method("addMessageListener")
                .info("name", listener.getClass().getSimpleName())
                .info("size", mMessageListeners.size()));
    }

    @Override
    public void removeListener(Listener listener) {
        synchronized (mMessageListeners) {
            mMessageListeners.remove(listener);
        }
        Log.i(TAG, Trace.once().method("removeMessageListener")
                .info("name", listener.getClass().getSimpleName())
                .info("size", mMessageListeners.size()));
    }

    private void notifyReceivedMessage(final @NonNull com.syroren.im.model.signal.Message message,
            final @NonNull User fromUser) {
        Log.i(TAG, Trace.once().method("notifyReceivedMessage")
                .info("message.type", message.getType())
                .info("message.ts", message.getServerAcceptedTs())
                .info("fromUser", fromUser.getId()));
        final String desc = "SignalService::notifyReceivedMessage";
        // Delivery is asynchronous on the main dispatch queue, so listeners are called on that
        // queue and not on the parsing thread.
        DispatchQueue.main.async(desc, new Runnable() {
            @Override
            public void run() {
                synchronized (mMessageListeners) {
                    // Java monitors are reentrant, so a listener that calls addListener or
                    // removeListener from its callback can still take this lock; looping over the
                    // clone keeps those changes from disturbing the iteration.
                    HashSet<Listener> listeners = (HashSet<Listener>) mMessageListeners.clone();
                    for (Listener listener : listeners) {
                        listener.onReceivedMessage(message, fromUser);
                    }
                }
            }
        });

    }


    @Override
    public Class[] staticDependencies() {
        return new Class[0];
    }

    @Override
    public Class[] inherentDynamicDependencies() {
        // Channel is the only declared dependency, and both RPCs are run on it.
        return new Class[]{Channel.class};
    }

    @Override
    public Class[] plantingDynamicDependencies() {
        return new Class[0];
    }

    @Override
    public void initService() {
        // The parser extension is registered before the source is added to MQService.
        registerChatServiceExtensions();
        MQService mq = HMR.getService(MQService.class);
        // The mode is Source.Private, not Source.Shared, so the shared-mode check in
        // parseSignalMessage does not skip messages attributed to this source.
        Source source = new Source(new Source.Private(
                "SignalService/P2P", MQService.FetchStrategy.IgnoreBefore, 300000L));
        mq.addSource(source);
    }

    @Override
    public void openService(@NonNull RichCompletion completion) {
        // Nothing needs to be done, so dispatch success directly.
        CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public void closeService() {

    }

    /**
     * Matched against domain + '/' + method in the first parseMessage.
     */
    private static final String IM_URI = "service_api_gateway/cim.proto.PushService.UnreliableIMPushMsg";
}
