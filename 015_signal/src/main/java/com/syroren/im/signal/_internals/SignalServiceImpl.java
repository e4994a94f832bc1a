/*
 * Implements signal messaging in both directions. Online-status queries, channel broadcasts and
 * peer-to-peer messages are each wrapped in an RPC and run on the Channel service, but only when
 * HMR is Opened and the current user is not anonymous; otherwise the completion fails with error
 * 1011. For incoming traffic, initService registers a parser extension with ChatServiceImpl and
 * adds a private MQ source. The extension decodes pushed bodies or Im.Msg payloads into a
 * SignalMessage, builds a CSMessage, and posts it to listeners on the main dispatch queue. The
 * listener set is shared between the register, unregister and dispatch paths, and each of them
 * locks on the set itself.
 */
package com.syroren.im.signal._internals;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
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
import com.syroren.im.channel.ChannelService;
import com.syroren.im.channel._internals.rpc.RPCQueryUserState;
import com.syroren.im.channel._internals.rpc.RPCSendBroadcast;
import com.syroren.im.channel._internals.rpc.RPCSendP2PSignalMessage;
import com.syroren.im.model.Channel;
import com.syroren.im.model.channel.CSMessage;
import com.syroren.im.model.channel.SendingOptions;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.completion.CompletionUtils;
import com.syroren.im.model.completion.RichCompletion;
import com.syroren.im.model.completion.RichCompletionArg;
import com.syroren.im.model.id.User;
import com.syroren.im.service.MQService;
import com.syroren.im.signal.SignalService;

import java.util.HashSet;

public class SignalServiceImpl implements ServiceProvider.Service, SignalService {

    /**
     * Being a HashSet, adding the same listener twice keeps one entry, so it is notified once per
     * message; every add, remove and dispatch synchronizes on this set.
     */
    private final HashSet<MessageListener> mMessageListeners = new HashSet<>();

    /**
     * Matched against host + "/" + uri in parseMessage: the first constant marks a peer-to-peer
     * unreliable push, the second a group system push whose topic carries the channel name.
     */
    private static final String IM_URI = "service_api_gateway/cim.proto.PushService.UnreliableIMPushMsg";
    private static final String GROUP_URI = "service_api_gateway/cim.proto.PushService.UnreliableIMPushGroupSysMsg";

    private static final String TAG = "SignalService";

    /**
     * Called from initService. Every path through the extension returns null, so it never hands a
     * chat Message back; it delivers through this service's listeners instead.
     */
    private void registerChatServiceExtensions() {
        ChatServiceImpl.registerParserExtension(new ChatServiceImpl.ParserExtension() {

            @Override
            public String toString() {
                return "SignalServiceImpl";
            }

            /**
             * For P2P signal message:
             *     Push.UnreliableIMPushMsgRequest.action == IM.Action.kNotifySignalMessage
             * For broadcast message:
             *     the second segment of Push.UnreliableIMPushGroupSysMsgRequest.topic is the channel name
             */
            @Override
            public Message parseMessage(final String host, final String uri, final byte[] body) {

                // For example, host "service_api_gateway" with uri
                // "cim.proto.PushService.UnreliableIMPushMsg" yields exactly IM_URI.
                String originUri = host + "/" + uri;
                if (Objects.equals(originUri, IM_URI)) {
                    try {
                        Push.UnreliableIMPushMsgRequest request = Push.UnreliableIMPushMsgRequest.newBuilder().mergeFrom(body).build();
                        // The environment check runs only when the sender set an env name; with an
                        // empty name the message is accepted without comparing regions.
                        if (null != request.getEnvName() && !request.getEnvName().isEmpty()) {
                            // Regions are compared by their string form, built from
                            // region/type/name; on a mismatch the message is dropped and logged.
                            HMRContext.Region senderEnv = HMRContext.Region.make( request.getRegion() + "/" + request.getEnvType() + "/" + request.getEnvName() );
                            String senderEnvName = senderEnv.toString();
                            String localEnvName = HMRContext.region.toString();
                            if (!Objects.equals(senderEnvName, localEnvName)) {
                                Log.i(TAG, Trace.once().method("parseMessage")
                                        .msg("Ignored parse of different env")
                                        .info("localEnv", localEnvName)
                                        .info("remoteEnv", senderEnvName));
                                return null;
                            }
                        }
                        // Only the kNotifySignalMessage action counts as a signal; any other
                        // action is logged and skipped.
                        if (request.getMsg().getAction() == Im.Action.kNotifySignalMessage) {
                            // The cast picks the String overload, since a bare null would be
                            // ambiguous against the Source overload. A null channel routes
                            // delivery to the single-user callback.
                            parseChannelMessage(request.getMsg().getContent(), request.getMsg().getTimestamp(), (String) null);
                        } else {
                            Log.i(TAG, Trace.once().method("parseMessage").msg("Unregonized action for unreliable message"));
                        }
                    } catch (Throwable e) {
                        // Any failure, including a malformed protobuf or a decode error thrown by
                        // parseChannelMessage, is logged and swallowed; the method still returns
                        // null.
                        Log.e(TAG, Trace.once("Failed parsing UnreliableIMPushMsgRequest").info("Exception", e));
                    }
                } else if (Objects.equals(originUri, GROUP_URI)) {
                    try {
                        Push.UnreliableIMPushGroupSysMsgRequest request = Push.UnreliableIMPushGroupSysMsgRequest.newBuilder().mergeFrom(body).build();
                        if (null != request.getEnvName() && !request.getEnvName().isEmpty()) {
                            HMRContext.Region senderEnv = HMRContext.Region.make( request.getRegion() + "/" + request.getEnvType() + "/" + request.getEnvName() );
                            String senderEnvName = senderEnv.toString();
                            String localEnvName = HMRContext.region.toString();
                            if (!Objects.equals(senderEnvName, localEnvName)) {
                                Log.i(TAG, Trace.once().method("parseMessage")
                                        .msg("Ignored parse of different env")
                                        .info("localEnv", localEnvName)
                                        .info("remoteEnv", senderEnvName));
                                return null;
                            }
                        }
                        // If the topic is null or has no second segment, the channel name is null
                        // and the message reaches listeners through the peer-to-peer callback
                        // instead of the channel one.
                        parseChannelMessage(request.getMsg().getContent(), request.getMsg().getTimestamp(), channelNameFromTopic(request.getTopic()));
                    } catch (Throwable e) {
                        Log.e(TAG, Trace.once("Failed parsing UnreliableIMPushGroupSysMsgRequest").info("Exception", e));
                    }
                }
                return null;
            }

            @Override
            public Message parseMessage(Im.Msg msg, Source source) {
                try {
                    // Messages with other actions are ignored here without logging.
                    if (msg.getAction() == Im.Action.kNotifySignalMessage) {
                        parseChannelMessage(msg.getContent(), msg.getTimestamp(), source);
                    }
                } catch (Throwable e) {
                    Log.e(TAG, Trace.once().method("parse")
                            .info("action", msg.getAction())
                            .info("msg", msg.getContent())
                            .info("exception", e.getMessage()));
                }
                return null;
            }
        });
    }

    /**
     * Only Shared-mode sources yield a channel, taken from their topic name. Any other mode, such
     * as the private "SignalService/P2P" source, leaves the name null, so delivery goes to the
     * user callback.
     */
    private void parseChannelMessage(ByteString data, long serverAcceptedTimestamp, Source source)
            throws InvalidProtocolBufferException {
        String channelName = null;
        if (source.getMode() instanceof Source.Shared) {
            channelName = channelNameFromTopic(source.getMode().topicName());
        }
        parseChannelMessage(data, serverAcceptedTimestamp, channelName);
    }

    private void parseChannelMessage(ByteString data, long serverAcceptedTimestamp, @Nullable String channelName)
            throws InvalidProtocolBufferException {
        // A decode failure throws InvalidProtocolBufferException back to the calling parseMessage,
        // whose catch logs it.
        Signal.SignalMessage signalMessage = Signal.SignalMessage.newBuilder().mergeFrom(data).build();
        CSMessage csMessage = new CSMessage(signalMessage.getType(), signalMessage.getContent().toByteArray());
        // The accepted timestamp comes from the envelope passed in, not from the SignalMessage.
        csMessage.setServerAcceptedTs(serverAcceptedTimestamp);
        csMessage.setAppExtras(signalMessage.getExtensionsMap());
        if (channelName == null) {
            notifyReceivedMessage(csMessage, new User(signalMessage.getFromUid()));
        } else {
            notifyReceivedMessage(new Channel(channelName), csMessage, new User(signalMessage.getFromUid()));
        }
    }

    @Override
    public void queryOnlineStatusForUser(@NonNull final User user, @NonNull final HMR.CompletionArg<Boolean> completion) {
        Log.i(TAG, Trace.once().method("queryOnlineStatusForUser").info("user", user.getId()));
        // The completion is wrapped with a name tag and handed to the RPC, which reports the
        // Boolean result through it.
        final RichCompletionArg richCompletion = new RichCompletionArg<>(completion,
                "ChannelService::queryOnlineStatusForUser");
        // Gate: HMR must be Opened and the current user not anonymous; otherwise no RPC runs and
        // the completion fails with error 1011.
        if (HMR.State.Opened == HMR.getState() && !HMR.getMe().isAnonymous()) {
            HMR.<com.syroren.im.service.Channel>getService(com.syroren.im.service.Channel.class)
                    .run(new RPCQueryUserState(user, richCompletion));
        } else {
            CompletionUtils.dispatchFailure(richCompletion, new com.syroren.im.Error(
                    1011,
                    "User not login, or using anonymous mode"));
        }
    }

    @Override
    public void sendBroadcast(@NonNull final Channel channel, @NonNull final CSMessage message, @NonNull final SendingOptions options,
                              @NonNull final HMR.Completion completion) {
        RichCompletion richCompletion = new RichCompletion(completion, "");
        if (HMR.State.Opened == HMR.getState() && !HMR.getMe().isAnonymous()) {
            HMR.<com.syroren.im.service.Channel>getService(com.syroren.im.service.Channel.class)
                    .run(new RPCSendBroadcast(channel.getName(), message.getType(), new String(message.getData()), !options.isUnreliable(), richCompletion));
        } else {
            CompletionUtils.dispatchFailure(richCompletion, new com.syroren.im.Error(
                    1011,
                    "User not login, or using anonymous mode"));
        }
    }

    @Override
    public void sendMessage(@NonNull final CSMessage message, @NonNull final User toUser, @NonNull final SendingOptions options,
                            @NonNull final HMR.Completion completion) {
        RichCompletion richCompletion = new RichCompletion(completion, "ChannelService::sendMessage");
        if (HMR.State.Opened == HMR.getState() && !HMR.getMe().isAnonymous()) {
            HMR.<com.syroren.im.service.Channel>getService(com.syroren.im.service.Channel.class)
                    .run(new RPCSendP2PSignalMessage(message, options, toUser, richCompletion));
        } else {
            CompletionUtils.dispatchFailure(richCompletion, new com.syroren.im.Error(
                    1011,
                    "User not login, or using anonymous mode"));
        }
    }

    @Override
    public void addMessageListener(MessageListener listener) {
        synchronized (mMessageListeners) {
            mMessageListeners.add(listener);
        }
        // The size is read after the lock is released and is used only for the log line.
        Log.i(TAG, Trace.once().method("addMessageListener")
                .info("name", listener.getClass().getSimpleName())
                .info("size", mMessageListeners.size()));
    }

    @Override
    public void removeMessageListener(MessageListener listener) {
        synchronized (mMessageListeners) {
            mMessageListeners.remove(listener);
        }
        Log.i(TAG, Trace.once().method("removeMessageListener")
                .info("name", listener.getClass().getSimpleName())
                .info("size", mMessageListeners.size()));
    }

    private void notifyReceivedMessage(@NonNull final CSMessage message, @NonNull final User fromUser) {
        // Delivery is posted asynchronously to the main queue, so listeners run there rather than
        // on the thread that parsed the message.
        DispatchQueue.main.async("ChannelService::notifyReceivedMessage", new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, Trace.once().method("notifyReceivedMessage")
                        .info("uuid", message.getUuid())
                        .info("fromUser", fromUser.getId()));
                synchronized (mMessageListeners) {
                    // The loop iterates over a clone while holding the lock. Because Java locks
                    // are reentrant, a listener can add or remove listeners from inside its
                    // callback without a ConcurrentModificationException, while other threads wait
                    // until the loop ends.
                    for (MessageListener l : (HashSet<MessageListener>) mMessageListeners.clone()) {
                        l.onReceivedMessage(message, fromUser);
                    }
                }
            }
        });
    }

    private void notifyReceivedMessage(@NonNull final Channel channel, @NonNull final CSMessage message, @NonNull final User fromUser) {
        DispatchQueue.main.async("ChannelService::notifyReceivedMessage", new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, Trace.once().method("notifyReceivedMessage")
                        .info("uuid", message.getUuid())
                        .info("fromUser", fromUser.getId())
                        .info("channel", channel.getName())
                );
                synchronized (mMessageListeners) {
                    // Same cloned iteration as the user callback, but the three-argument overload
                    // receives the channel as well.
                    for (MessageListener l : (HashSet<MessageListener>) mMessageListeners.clone()) {
                        l.onReceivedMessage(channel, message, fromUser);
                    }
                }
            }
        });
    }

    /**
     * Returns the second "/"-separated segment: "group/room42/x" gives "room42", while "room42"
     * splits into one segment and returns null. A null topic also returns null; both cases are
     * logged as errors.
     */
    private String channelNameFromTopic(String topic) {
        if (topic == null) {
            Log.e(TAG, Trace.once().method("channelNameFromTopic").info("topic", "null"));
            return null;
        }
        String[] snippet = topic.split("/");
        if (snippet.length < 2) {
            Log.e(TAG, Trace.once().method("channelNameFromTopic").info("topic", "length exception"));
            return null;
        }
        return snippet[1];
    }

    /* Implementations of Service protocols */

    @Override
    public Class[] staticDependencies() {
        // No static dependencies are declared.
        return new Class[]{};
    }

    @Override
    public Class[] inherentDynamicDependencies() {
        // Declares ChannelService as a dynamic dependency.
        return new Class[]{
                ChannelService.class
        };
    }

    @Override
    public Class[] plantingDynamicDependencies() {
        return new Class[]{
        };
    }

    @Override
    public void initService() {
        registerChatServiceExtensions();
        // The private source "SignalService/P2P" is added with the IgnoreBefore fetch strategy and
        // the argument 300000L; messages arriving from it carry no channel.
        HMR.<MQService>getService(MQService.class).addSource(
                new Source(new Source.Private("SignalService/P2P", MQService.FetchStrategy.IgnoreBefore, 300000L))
        );
    }

    @Override
    public void openService(@NonNull final RichCompletion completion) {
        // Opening does no work and reports success at once.
        CompletionUtils.dispatchSuccess(completion);
    }

    /**
     * Closing does nothing: listeners, the parser extension and the MQ source stay registered.
     */
    @Override
    public void closeService() {

    }
}
