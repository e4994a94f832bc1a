/*
 * Implements SignalService on top of the Channel RPC transport and the MQ service. Outgoing calls
 * (online query, P2P send, join, leave, member fetch) fail with error 1011 unless HMR is Opened
 * with a non-anonymous user; otherwise they run an RPC on the Channel. Incoming signal data comes
 * through a parser extension that initService registers with ChatServiceImpl. That extension
 * decodes the protobuf payloads and delivers them to listeners on the main dispatch queue. A
 * Channel state listener, installed by openService and removed by closeService, records when the
 * connection drops. After a drop of at least a minute, it leaves every joined channel on
 * reconnect, and join and leave notices are dropped until then.
 */
package com.syroren.im.signal._internals;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.syroren.im.Error;
import com.syroren.im.HMR;
import com.syroren.im._internals.HMRContext;
import com.syroren.im._internals.chatsvc.ChatServiceImpl;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im._internals.mq.Source;
import com.syroren.im._internals.proto.Im;
import com.syroren.im._internals.proto.Signal;
import com.syroren.im._internals.shared.DispatchQueue;
import com.syroren.im._internals.shared.ServiceProvider;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.completion.CompletionUtils;
import com.syroren.im.model.completion.RichCompletion;
import com.syroren.im.model.completion.RichCompletionArg;
import com.syroren.im.model.id.SSMessage;
import com.syroren.im.model.id.SendingOptions;
import com.syroren.im.model.id.User;
import com.syroren.im.service.Channel;
import com.syroren.im.service.MQService;
import com.syroren.im.signal.SignalService;
import com.syroren.im.signal._internals.rpc.RPCFetchChannelMembers;
import com.syroren.im.signal._internals.rpc.RPCJoinChannel;
import com.syroren.im.signal._internals.rpc.RPCLeaveChannel;
import com.syroren.im.signal._internals.rpc.RPCQueryUserState;
import com.syroren.im.signal._internals.rpc.RPCSendSignalMessage;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public final class SignalServiceImp implements ServiceProvider.Service, SignalService {
  public final static String TAG = "SignalServiceImp";

  /**
   * Listeners guarded by their own monitor; each notify method iterates a clone under that lock,
   * so a listener that calls removeListener from its callback (same thread, reentrant lock) cannot
   * break the iteration.
   */
  private final HashSet<SignalListener> mMessageListeners = new HashSet<>();
  /**
   * Names of channels whose join RPC succeeded; the name is added or removed on the work queue
   * after join or leave succeeds, and incoming join and leave notices for names not in it are
   * ignored.
   */
  private final HashSet<String>         mJoinedChannelName = new HashSet<>();

  /**
   * Non-null from openService until closeService; prepareChannel refuses to install a second one.
   */
  private Channel.StateChangedListener mChannelStateListener;

  /**
   * The extension handles only Im.Msg input and returns null in every case; signal payloads reach
   * listeners through the notify methods rather than as a chat Message.
   */
  private void registerChatServiceExtensions() {
    ChatServiceImpl.registerParserExtension(new ChatServiceImpl.ParserExtension() {
      @Override
      public String toString() {
        return TAG;
      }

      @Override
      public Message parseMessage(String s, String s1, byte[] bytes) {
        return null;
      }

      @Override
      public Message parseMessage(Im.Msg imMsg) {
        try {
          if ( imMsg.getAction() == Im.Action.kNotifySignalMessage ) {
            parseP2PSignalMessage(imMsg.getContent(), imMsg.getTimestamp());
          } else if ( imMsg.getAction() == Im.Action.KNotifyJoinSignalGroup ) {
            parseJoinGroupNotify(imMsg.getContent(), imMsg.getTimestamp());
          } else if ( imMsg.getAction() == Im.Action.KNotifyLeaveSignalGroup ) {
            parseLeaveGroupNotify(imMsg.getContent(), imMsg.getTimestamp());
          }
        } catch (Throwable e) {
          Log.e(TAG, Trace.once()
                  .method("parse")
                  .info("action", imMsg.getAction())
                  .info("msg", imMsg.getContent())
                  .info("exception", e.getMessage()));
        }
        return null;
      }
    });
  }

  /**
   * A join notice is dropped when the connection has been down for 60 s or more, since those
   * channels are about to be left on reconnect. It is also dropped when the group was never joined
   * through joinChannel.
   */
  private void parseJoinGroupNotify(ByteString content, long timestamp) throws InvalidProtocolBufferException {
    if ( isChannelTimeOut() ) {
      Log.i(TAG, Trace.once().method("Ignore the join msg for heartbeat timeout"));
      return;
    }

    Signal.NotifyJoinSignalGroup msg = Signal.NotifyJoinSignalGroup.newBuilder().mergeFrom(content).build();
    if ( !mJoinedChannelName.contains(msg.getGroupId()) ) {
      Log.i(TAG, Trace.once().method("Ignore the join msg for heartbeat timeout").info("groupId", msg.getGroupId()));
      return;
    }

    notifyUserJoined(new User(msg.getUid()), msg.getGroupId());
  }

  /**
   * Same filtering as parseJoinGroupNotify: drop during a disconnect timeout or for a group not in
   * mJoinedChannelName, otherwise notify onUserLeaved.
   */
  private void parseLeaveGroupNotify(ByteString content, long timestamp) throws InvalidProtocolBufferException {
    if ( isChannelTimeOut() ) {
      Log.i(TAG, Trace.once().method("Ignore the join msg for heartbeat timeout"));
      return;
    }

    Signal.NotifyLeaveSignalGroup msg = Signal.NotifyLeaveSignalGroup.newBuilder().mergeFrom(content).build();
    if ( !mJoinedChannelName.contains(msg.getGroupId()) ) {
      Log.i(TAG, Trace.once().method("Ignore the join msg for heartbeat timeout").info("groupId", msg.getGroupId()));
      return;
    }

    notifyUserLeaved(new User(msg.getUid()), msg.getGroupId());
  }

  /**
   * P2P messages are not filtered by timeout or channel membership; the Im.Msg timestamp becomes
   * the server-accepted time and the protobuf extensions map becomes the app extras.
   */
  private void parseP2PSignalMessage(ByteString content, long timestamp) throws InvalidProtocolBufferException {
    Signal.SignalMessage msg = Signal.SignalMessage.newBuilder().mergeFrom(content).build();
    SSMessage notify = new SSMessage(msg.getType(), msg.getContent().toByteArray());
    notify.setServerAcceptedTs(timestamp);
    notify.setAppExtras(msg.getExtensionsMap());
    notifyReceivedMessage(notify, new User(msg.getFromUid()));
  }

  /**
   * Each of the three notify methods posts to the main queue, matching the "runs on main thread"
   * contract of SignalListener, and calls every listener registered at the moment the task runs.
   */
  private void notifyUserLeaved(@NonNull final User who, @NonNull final String channelName) {
    final SignalServiceImp self = this;
    DispatchQueue.main.async("SignalService::notifyUserLeaved", new Runnable() {
      @Override
      public void run() {
        Log.i(TAG, Trace.once()
                .method("notifyUserLeaved")
                .info("user", who.getId())
                .info("channelName", channelName));
        synchronized (self.mMessageListeners) {
          for (SignalService.SignalListener listener : (HashSet<SignalService.SignalListener>)mMessageListeners.clone()) {
            listener.onUserLeaved(who, channelName);
          }
        }
      }
    });
  }

  private void notifyUserJoined(@NonNull final User who, @NonNull final String channelName) {
    final SignalServiceImp self = this;
    DispatchQueue.main.async("SignalService::notifyUserJoined", new Runnable() {
      @Override
      public void run() {
        Log.i(TAG, Trace.once()
                .method("notifyUserJoined")
                .info("user", who.getId())
                .info("channelName", channelName));
        synchronized (self.mMessageListeners) {
          for (SignalListener listener : (HashSet<SignalListener>)mMessageListeners.clone()) {
            listener.onUserJoined(who, channelName);
          }
        }
      }
    });
  }

  private void notifyReceivedMessage(@NonNull final SSMessage msg, @NonNull final User fromUser) {
    final SignalServiceImp self = this;
    DispatchQueue.main.async("SignalService::notifyReceivedMessage", new Runnable() {
      @Override
      public void run() {
        Log.i(TAG, Trace.once()
                .method("notifyReceivedMessage")
                .info("uuid", msg.getUuid())
                .info("fromUser", fromUser.getId()));
        synchronized (self.mMessageListeners) {
          for (SignalListener listener : (HashSet<SignalListener>) mMessageListeners.clone()) {
            listener.didReceivedMessage(msg, fromUser);
          }
        }
      }
    });
  }

  /**
   * For example "room1" becomes "SignalService/room1"; joinChannel and leaveChannel both build the
   * MQ source from this string, so they must agree on it.
   */
  private String getTopic(String channelName) {
    return String.format(Locale.US, "SignalService/%s", channelName);
  }

  /**
   * mInitialTimeInterval counts as recorded only once it exceeds this value; 0 is the unset state.
   */
  private static final long   kReferenceValue                  = 946656000;
  /**
   * Disconnect duration in milliseconds (60 s) at which the joined channels are treated as lost.
   */
  private static final long   kRejoinConditionGap              = 60000;
  /**
   * currentTimeMillis of the first disconnect since the last connect, or 0 when none is pending;
   * touched only from the work-queue callbacks and the parse and leave paths.
   */
  private              long   mInitialTimeInterval             = 0;

  // 32-bit djb2 hash over the Base64 form of the topic
  private static long djbHash(String topic) {
    topic = Base64.encodeToString(topic.getBytes(), Base64.NO_WRAP);
    long h = 5381;
    for (int i = 0; i < topic.length(); ++i) {
      // Computes h*33 + char, masking to 32 bits after each addition so h stays in [0, 2^32); for
      // example a first character 'U' (85) gives 5381*33 + 85 = 177658. The same topic always
      // yields the same id, which join and leave use to name one shared source.
      h = ((h << 5 & 0xffffffffL) + h & 0xffffffffL) + topic.charAt(i) & 0xffffffffL;
    }
    return h;
  }

  /**
   * Runs on the work queue from onChannelConnected, before the timestamp is reset. For each joined
   * channel, it tells listeners that the local user left and issues a leave RPC with no
   * completion. It loops over a copy because a successful leave later removes the name from the
   * set.
   */
  private void leaveChannelIfneed() {
    if (!isChannelTimeOut()) {
      Log.i(TAG, "leaveChannelIfneed return");
      return;
    }
    if (mJoinedChannelName.size() > 0) {
      Log.i(TAG, "Leave all channel for offline");
      synchronized (mJoinedChannelName) {
        for (final String channelName : (HashSet<String>)mJoinedChannelName.clone()) {
          notifyUserLeaved(HMR.getMe(), channelName);
          leaveChannel(channelName, null);
        }
      }
    }
  }

  /**
   * Returns false while no disconnect is recorded; with a disconnect recorded at t, a check at
   * t+59999 gives false and one at t+60000 gives true.
   */
  private boolean isChannelTimeOut() {
    long currentOSTimeInterval = System.currentTimeMillis();
    boolean isValidInitialTime = mInitialTimeInterval > kReferenceValue;
    if (!isValidInitialTime) {
      return false;
    }
    long gap = currentOSTimeInterval - mInitialTimeInterval;
    boolean isTimeOut = (gap >= kRejoinConditionGap);
    return isTimeOut;
  }

  private void recordInitialTimeIntervalIfNeeded() {
    // Keeps the first disconnect time, so repeated disconnect callbacks do not move the start
    // forward and shorten the measured gap.
    if (mInitialTimeInterval >= kReferenceValue) {
      return;
    }
    mInitialTimeInterval = System.currentTimeMillis();
  }

  private void resetInitialTImeInterval() {
    mInitialTimeInterval = 0;
  }

  /**
   * Both callbacks hop onto HMRContext.work, so the disconnect timestamp and the leave-all pass
   * run on that queue rather than on the Channel's callback thread.
   */
  private void prepareChannel() {
    if (mChannelStateListener != null) {
      Log.e(TAG, Trace.once().method("prepareChannel").info("mChannelStateListener exception", null));
      return;
    }
    mChannelStateListener = new Channel.StateChangedListener() {
      @Override
      public void onChannelConnected() {
        HMRContext.work.async("SignalServiceImp::onChannelConnected", new Runnable() {
          @Override
          public void run() {
            Log.w(TAG, Trace.once().method("onChannelConnected"));
            // Order matters: resetting first would make leaveChannelIfneed see no timeout and skip
            // leaving.
            leaveChannelIfneed();
            resetInitialTImeInterval();
          }
        });
      }

      @Override
      public void onChannelDisconnected() {
        HMRContext.work.async("SignalServiceImp::onChannelDisconnected", new Runnable() {
          @Override
          public void run() {
            Log.w(TAG, Trace.once().method("onChannelDisconnected"));
            recordInitialTimeIntervalIfNeeded();
          }
        });
      }
    };
    HMR.getService(Channel.class).addStateListener(mChannelStateListener);
  }

  /**
   * Clearing the field lets a later openService install a fresh listener instead of hitting the
   * guard in prepareChannel.
   */
  private void teardownChannel() {
    HMR.getService(Channel.class).removeStateListener(mChannelStateListener);
    mChannelStateListener = null;
  }

  /**
   * Service override implementation.
   */

  @Override
  public Class[] staticDependencies() {
    return new Class[0];
  }

  @Override
  public Class[] inherentDynamicDependencies() {
    // Declares Channel as a dependency, since every RPC and the connection-state listener use it.
    return new Class[] { Channel.class };
  }

  @Override
  public Class[] plantingDynamicDependencies() {
    return new Class[0];
  }

  @Override
  public void initService() {
    // Registers the parser extension first and then adds a private MQ source for P2P signals,
    // using IgnoreBefore with a 300000 ms (5 min) value.
    registerChatServiceExtensions();

    HMR.getService(MQService.class)
            .addSource(new Source(new Source.Private("SignalService/P2P", MQService.FetchStrategy.IgnoreBefore, 5 * 60 * 1000L /* 5 min */)));
  }

  @Override
  public void openService(@NonNull RichCompletion completion) {
    // Only installs the connection listener and reports success at once; no network call is made.
    prepareChannel();
    CompletionUtils.dispatchSuccess(completion);
  }

  @Override
  public void closeService() {
    teardownChannel();
  }

  /**
   * SignalService implementation.
   */

  @Override
  public void queryOnlineStatusForUser(@NonNull User user, @NonNull HMR.CompletionArg<Boolean> completion) {
    Log.i(TAG, Trace.once().method("queryOnlineStatusForUser").info("user", user.getId()));

    // The completion is wrapped once, and the guard reports failure through the same wrapper that
    // the RPC would use.
    RichCompletionArg<Boolean> richCompletion = new RichCompletionArg<>(completion, "SignalService::queryOnlineStatusForUser");
    if ( HMR.getState() != HMR.State.Opened || HMR.getMe().isAnonymous() ) {
      CompletionUtils.dispatchFailure(richCompletion, new Error(1011, "User not login, or using anonymous mode"));
      return;
    }

    HMR.getService(Channel.class).run(new RPCQueryUserState(user, richCompletion));
  }

  @Override
  public void sendMessage(@NonNull SSMessage msg, @NonNull User user, SendingOptions options, @NonNull HMR.Completion completion) {
    // The options argument may be null and is handed to the RPC unchanged.
    RichCompletion richCompletion = new RichCompletion(completion, "SignalService::queryOnlineStatusForUser");
    if ( HMR.getState() != HMR.State.Opened || HMR.getMe().isAnonymous() ) {
      CompletionUtils.dispatchFailure(richCompletion, new Error(1011, "User not login, or using anonymous mode"));
      return;
    }

    HMR.getService(Channel.class).run(new RPCSendSignalMessage(msg, options, user, richCompletion));
  }

  @Override
  public void addListener(SignalListener listener) {
    // A HashSet, so adding the same listener twice keeps one entry and one callback per event.
    synchronized (mMessageListeners) {
      mMessageListeners.add(listener);
    }
    Log.i(TAG, Trace.once()
            .method("addListener")
            .info("name", listener.getClass().getSimpleName())
            .info("size", mMessageListeners.size()));
  }

  @Override
  public void removeListener(SignalListener listener) {
    synchronized (mMessageListeners) {
      mMessageListeners.remove(listener);
    }
    // The logged size is read after the lock is released.
    Log.i(TAG, Trace.once()
            .method("removeListener")
            .info("name", listener.getClass().getSimpleName())
            .info("size", mMessageListeners.size()));
  }

  @Override
  public void joinChannel(@NonNull final String channelName, @Nullable final HMR.Completion completion) {
    Log.i(TAG, Trace.once().method("joinChannel").info("channelName", channelName));

    // This wrapper serves only the login guard. The RPC gets its own RichCompletion around the
    // anonymous callback below, which forwards to the caller's completion when it is non-null.
    RichCompletion richCompletion = new RichCompletion(completion, "SignalService::joinChannel");
    if ( HMR.getState() != HMR.State.Opened || HMR.getMe().isAnonymous() ) {
      CompletionUtils.dispatchFailure(richCompletion, new Error(1011, "User not login, or using anonymous mode"));
      return;
    }

    HMR.getService(Channel.class)
            .run(new RPCJoinChannel(channelName, null, new RichCompletion(
                    new HMR.Completion() {
                      @Override
                      public void onSuccess() {
                        Log.i(TAG, Trace.once().method("joinChannel Done").info("group", channelName));
                        // The MQ subscription and the name registration are posted to the work
                        // queue. The caller's onSuccess then runs right away, so it may run before
                        // the name is in mJoinedChannelName, and join notices arriving in that
                        // window are dropped.
                        HMRContext.work.async("", new Runnable() {
                          @Override
                          public void run() {
                            final String topic = getTopic(channelName);
                            HMR.getService(MQService.class)
                                .addSource(new Source(new Source.Shared(djbHash(topic), topic, MQService.FetchStrategy.IgnoreBefore)));
                            mJoinedChannelName.add(channelName);
                          }
                        });
                        if (completion != null) {
                          completion.onSuccess();
                        }
                      }

                      @Override
                      public void onFailed(Error e) {
                        Log.i(TAG, Trace.once().method("joinChannel fail").info("group", channelName));
                        if (completion != null) {
                          completion.onFailed(e);
                        }
                      }
                    },
                    ""
            )));
  }

  @Override
  public void leaveChannel(@NonNull final String channelName, @Nullable final HMR.Completion completion) {
    Log.i(TAG, Trace.once().method("leaveChannel").info("channelName", channelName));

    // Mirrors joinChannel; called with a null completion from leaveChannelIfneed, and the login
    // guard also applies there.
    RichCompletion richCompletion = new RichCompletion(completion, "SignalService::leaveChannel");
    if ( HMR.getState() != HMR.State.Opened || HMR.getMe().isAnonymous() ) {
      CompletionUtils.dispatchFailure(richCompletion, new Error(1011, "User not login, or using anonymous mode"));
      return;
    }

    HMR.getService(Channel.class)
            .run(new RPCLeaveChannel(channelName, new RichCompletion(
                    new HMR.Completion() {
                      @Override
                      public void onSuccess() {
                        Log.i(TAG, Trace.once().method("leaveChannel Done").info("group", channelName));

                        HMRContext.work.async("", new Runnable() {
                          @Override
                          public void run() {
                            final String topic = getTopic(channelName);
                            HMR.getService(MQService.class)
                                    .removeSource(new Source(new Source.Shared(djbHash(topic), topic)));
                            mJoinedChannelName.remove(channelName);
                          }
                        });

                        if (completion != null) {
                          completion.onSuccess();
                        }
                      }

                      @Override
                      public void onFailed(Error e) {
                        Log.i(TAG, Trace.once().method("leaveChannel fail").info("group", channelName));
                        if (completion != null) {
                          completion.onFailed(e);
                        }
                      }
                    },
                    ""
            )));
  }

  @Override
  public void fetchChannelMembers(@NonNull String channelName, int fromPosition, int count, @Nullable HMR.CompletionArg<List<User>> completion) {
    Log.i(TAG, Trace.once().method("fetchChannelMembers").info("channelName", channelName)
                                                           .info("fromPosition", fromPosition)
                                                           .info("count", count));

    RichCompletionArg<List<User>> richCompletion = new RichCompletionArg<>(completion, "SignalService::fetchMembers");
    if ( HMR.getState() != HMR.State.Opened || HMR.getMe().isAnonymous() ) {
      CompletionUtils.dispatchFailure(richCompletion, new Error(1011, "User not login, or using anonymous mode"));
      return;
    }

    HMR.getService(Channel.class).run(new RPCFetchChannelMembers(channelName, fromPosition, count, richCompletion));
  }
}
