/*
 * Implements the channel service on top of the Channel transport service and the message queue
 * service. joinChannel and leaveChannel send RPCs and, on success, add or remove a shared queue
 * source for the topic "SignalService/<name>" and record or forget the channel in
 * mJoinedChannelName; the other public calls are guarded RPCs. Incoming join, leave and user-info
 * notifications arrive through a chat parser extension. They are dropped unless the channel is
 * joined and the link has not timed out, and are otherwise fanned out to listeners on the main
 * dispatch queue. A connection state listener stamps the first disconnect time, and on reconnect
 * after at least a minute leaves every joined channel before clearing the stamp.
 */
package com.syroren.im.channel._internals;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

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
import com.syroren.im._internals.proto.Signal;
import com.syroren.im._internals.shared.DispatchQueue;
import com.syroren.im._internals.shared.ServiceProvider;
import com.syroren.im.channel.ChannelService;
import com.syroren.im.channel._internals.rpc.RPCDeleteUserInfo;
import com.syroren.im.channel._internals.rpc.RPCFetchMembers;
import com.syroren.im.channel._internals.rpc.RPCFetchMembersByAttr;
import com.syroren.im.channel._internals.rpc.RPCJoinChannel;
import com.syroren.im.channel._internals.rpc.RPCLeaveChannel;
import com.syroren.im.channel._internals.rpc.RPCSetUserInfo;
import com.syroren.im.model.Channel;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.completion.CompletionUtils;
import com.syroren.im.model.completion.RichCompletion;
import com.syroren.im.model.completion.RichCompletionArg;
import com.syroren.im.model.id.User;
import com.syroren.im.service.MQService;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * initService registers parsing and the P2P source, openService installs the state listener, and
 * closeService removes it. Every public call fails with error 1011 unless HMR is Opened and the
 * current user is not anonymous.
 */
public class ChannelServiceImpl implements ServiceProvider.Service, ChannelService {

  public static final String TAG = "ChannelServiceImpl";

  /**
   * Guarded by its own monitor in addListener, removeListener and the notify methods. Being a
   * HashSet, adding the same listener twice keeps a single entry.
   */
  private final HashSet<ChannelServiceListener> mChannelServiceListeners = new HashSet<>();
  // 用于记录某几个 channel 是否已经加入
  private final HashSet<Channel> mJoinedChannelName = new HashSet<>();
  /**
   * Kept so teardownChannel can remove the same instance it registered. Non-null means
   * prepareChannel ran without a matching teardown.
   */
  private com.syroren.im.service.Channel.StateChangedListener mChannelStateListener;

  /**
   * Threshold for mInitialTimeInterval: a value above it counts as a recorded disconnect time in
   * milliseconds, while the reset value 0 counts as none.
   */
  private static final long kReferenceValue = 946656000;
  /**
   * One minute in milliseconds (60 * 1000 = 60000); a disconnect lasting at least this long makes
   * isChannelTimeOut true.
   */
  private static final long kRejoinConditionGap = 60 * 1000;
  // 记录断开连接的时间(ms为单位)
  private long mInitialTimeInterval = 0;

  /**
   * Hooks channel notifications into chat message parsing. Both parse overloads return null, so
   * these messages produce no chat Message and only drive listener callbacks.
   */
  private void registerChatServiceExtensions() {
    ChatServiceImpl.registerParserExtension(new ChatServiceImpl.ParserExtension() {
      @Override
      public String toString() {
        return TAG;
      }

      @Override
      public Message parseMessage(String id, String type, byte[] content) {
        return null;
      }

      @Override
      public Message parseMessage(Im.Msg message, Source source) {
        // Dispatches by action; messages with any other action pass through untouched.
        try {
          if (message.getAction() == Im.Action.KNotifyJoinSignalGroup) {
            parseJoinGroupNotify(message.getContent());
          } else if (message.getAction() == Im.Action.KNotifyLeaveSignalGroup) {
            parseLeaveGroupNotify(message.getContent());
          } else if (message.getAction() == Im.Action.kNotifyUinfoChange) {
            parseMemberInfoChangeNotify(message.getContent());
          }
        } catch (Throwable exception) {
          Log.e(TAG, Trace.once()
                  .method("parse")
                  .info("action", message.getAction())
                  .info("msg", message.getContent())
                  .info("exception", exception.getMessage()));
        }

        return null;
      }
    });
  }

  private void parseJoinGroupNotify(ByteString content) throws InvalidProtocolBufferException {
    // Once the link has been down for a minute or more, joined channels are treated as lost, so
    // notifications are dropped until reconnect resets the stamp.
    if (isChannelTimeOut()) {
      Log.i(TAG, Trace.once()
              .method("parseJoinGroupNotify")
              .msg("Ignore the join msg for heartbeat timeout"));
      return;
    }

    Signal.NotifyJoinSignalGroup data = Signal.NotifyJoinSignalGroup.newBuilder()
            .mergeFrom(content).build();
    Channel channel = new Channel(data.getGroupId());
    // Only channels this client joined get callbacks. The HashSet lookup relies on Channel's
    // equals and hashCode for a Channel built from the group id.
    if (!mJoinedChannelName.contains(channel)) {
      Log.i(TAG, Trace.once()
              .method("Ignore the join msg for heartbeat timeout")
              .info("groupId", data.getGroupId()));
      return;
    }

    notifyUserJoined(channel, new User(data.getUid()));
  }

  private void parseLeaveGroupNotify(ByteString content) throws InvalidProtocolBufferException {
    if (isChannelTimeOut()) {
      Log.i(TAG, Trace.once()
              .method("parseLeaveGroupNotify")
              .msg("Ignore the join msg for heartbeat timeout"));
      return;
    }

    Signal.NotifyLeaveSignalGroup data = Signal.NotifyLeaveSignalGroup.newBuilder()
            .mergeFrom(content).build();
    Channel channel = new Channel(data.getGroupId());
    if (!mJoinedChannelName.contains(channel)) {
      Log.i(TAG, Trace.once()
              .method("Ignore the join msg for heartbeat timeout")
              .info("groupId", data.getGroupId()));
      return;
    }

    notifyUserLeaved(channel, new User(data.getUid()));
  }

  private void parseMemberInfoChangeNotify(ByteString content) throws InvalidProtocolBufferException {
    if (isChannelTimeOut()) {
      Log.i(TAG, Trace.once()
              .method("parseMemberInfoChangeNotify")
              .msg("Ignore the join msg for heartbeat timeout"));
      return;
    }

    Signal.NotifyUinfoChange data = Signal.NotifyUinfoChange.newBuilder()
            .mergeFrom(content).build();
    Channel channel = new Channel(data.getGroupId());
    if (!mJoinedChannelName.contains(channel)) {
      Log.i(TAG, Trace.once()
              .method("Ignore the join msg for heartbeat timeout")
              .info("groupId", data.getGroupId()));
      return;
    }
    // An update passes the full infos map to onUserInfoSet, and a delete passes only that map's
    // key set to onUserInfoRemove. An add is logged and never reaches listeners.
    if (Objects.equals(data.getOpType(), Signal.NotifyUinfoChange.OpType.kOpUpdate)) {
      notifyUserInfoUpdate(channel, new User(data.getUid()), data.getInfosMap());
    } else if (Objects.equals(data.getOpType(), Signal.NotifyUinfoChange.OpType.kOpDel)) {
      notifyUserInfoDelete(channel, new User(data.getUid()), data.getInfosMap().keySet());
    } else if (data.getOpType().equals(Signal.NotifyUinfoChange.OpType.kOpAdd)) {
      Log.w(TAG, Trace.once()
              .method("parseMemberInfoChangeNotify")
              .msg("the operator type[%s] is not parse", data.getOpType()));
    } else {
      Log.w(TAG, Trace.once()
              .method("parseMemberInfoChangeNotify")
              .msg("the operator type[%s] is not exist", data.getOpType()));
    }
  }

  /**
   * Callbacks are posted to DispatchQueue.main rather than run on the parsing thread.
   */
  private void notifyUserLeaved(@NonNull final Channel channel, @NonNull User user) {
    DispatchQueue.main.async("ChannelServiceImpl::notifyUserLeaved", new Runnable() {
      @Override
      public void run() {
        Log.i(TAG, Trace.once()
                .method("notifyUserLeaved")
                .info("user", user.getId())
                .info("channel", channel.getName()));
        synchronized (mChannelServiceListeners) {
          // Iterating a clone under the lock means a listener that adds or removes listeners from
          // its callback changes the original set, not the one being iterated. The monitor is
          // reentrant, so such a call does not block, and no ConcurrentModificationException is
          // thrown.
          HashSet<ChannelServiceListener> listeners = (HashSet<ChannelServiceListener>) mChannelServiceListeners.clone();
          for (ChannelServiceListener listener : listeners) {
            listener.onUserLeaved(channel, user);
          }
        }
      }
    });
  }

  private void notifyUserJoined(@NonNull final Channel channel, @NonNull User user) {
    DispatchQueue.main.async("ChannelService::notifyUserJoined", new Runnable() {
      @Override
      public void run() {
        Log.i(TAG, Trace.once()
                .method("notifyUserJoined")
                .info("member", user.getId())
                .info("channel", channel.getName()));
        synchronized (mChannelServiceListeners) {
          HashSet<ChannelServiceListener> listeners = (HashSet<ChannelServiceListener>) mChannelServiceListeners.clone();
          for (ChannelServiceListener listener : listeners) {
            listener.onUserJoined(channel, user);
          }
        }
      }
    });
  }

  private void notifyUserInfoUpdate(@NonNull final Channel channel, @NonNull final User user, @Nullable final Map<String, String> infoMap) {
    DispatchQueue.main.async("ChannelService::notifyMemberInfoUpdate", new Runnable() {
      @Override
      public void run() {
        Log.i(TAG, Trace.once()
                .method("notifyMemberInfoUpdate")
                .info("user", user.getId())
                .info("channel", channel.getName())
                .info("info", infoMap));
        synchronized (mChannelServiceListeners) {
          HashSet<ChannelServiceListener> listeners = (HashSet<ChannelServiceListener>) mChannelServiceListeners.clone();
          for (ChannelServiceListener listener : listeners) {
            listener.onUserInfoSet(channel, user, infoMap);
          }
        }
      }
    });
  }

  private void notifyUserInfoDelete(@NonNull final Channel channel, @NonNull final User user, @Nullable final Set<String> infoKeySet) {
    DispatchQueue.main.async("ChannelService::notifyUserInfoDelete", new Runnable() {
      @Override
      public void run() {
        Log.i(TAG, Trace.once()
                .method("notifyUserInfoDelete")
                .info("user", user.getId())
                .info("channel", channel.getName()));
        synchronized (mChannelServiceListeners) {
          HashSet<ChannelServiceListener> listeners = (HashSet<ChannelServiceListener>) mChannelServiceListeners.clone();
          for (ChannelServiceListener listener : listeners) {
            listener.onUserInfoRemove(channel, user, infoKeySet);
          }
        }
      }
    });
  }

  /**
   * For example, channel "room1" gives the topic "SignalService/room1". Join and leave must build
   * the same topic so that the removed source matches the added one.
   */
  private String getTopic(String channelName) {
    return String.format(Locale.US, "SignalService/%s", channelName);
  }

  /**
   * Computes a 32-bit djb2-style hash of the Base64 form of the string (default-charset bytes, no
   * line wrapping). It starts at 5381, and for each char h = h*33 + char, masked to 32 bits. For
   * example, a first char 'A' (65) gives 5381*33 + 65 = 177638. The result keys the shared queue
   * source.
   */
  private static long djbHash(String str) {
    str = android.util.Base64.encodeToString(str.getBytes(), Base64.NO_WRAP);
    long h = 5381;
    for (int i = 0; i < str.length(); i++) {
      // Adding h << 5 to h yields h*33. Masking after the shift and after the sum keeps every
      // intermediate value within the unsigned 32-bit range.
      h = (((h << 5 & 0xFFFFFFFFL) + h) & 0xFFFFFFFFL) + (int) str.charAt(i);
      h = h & 0xFFFFFFFFL;

    }
    return h;
  }

  /**
   * Runs on the work queue at reconnect, before resetInitialTimeInterval. If the disconnect lasted
   * under a minute, nothing happens and the channels stay joined.
   */
  private void leaveChannelIfNeed() {
    if (!isChannelTimeOut()) {
      Log.i(TAG, "leaveChannelIfNeed return");
      return;
    }
    if (mJoinedChannelName.size() > 0) {
      Log.i(TAG, "Leave all channel for offline");
      synchronized (mJoinedChannelName) {
        // A copy is iterated because a successful leave removes the channel from
        // mJoinedChannelName later, in a task on the work queue.
        HashSet<Channel> channels = (HashSet<Channel>) mJoinedChannelName.clone();
        for (Channel channel : channels) {
          //离线后离开频道，不需要回调
          notifyUserLeaved(channel, HMR.getMe());
          leaveChannel(channel, null, null);
        }
      }
    }
  }

  /**
   * Suppose a disconnect is recorded at T: at T+59999 this returns false, and at T+60000 it
   * returns true. With no recorded time (0), it is always false.
   */
  private boolean isChannelTimeOut() {
    long nowTimeInterval = System.currentTimeMillis();
    // 如果从断开连接到现在的时间超过 1 分钟，认为之前加入的频道都已经被踢了
    return (mInitialTimeInterval > kReferenceValue) && (nowTimeInterval - mInitialTimeInterval) >= kRejoinConditionGap;
  }

  /**
   * Only the first disconnect since the last reset is stamped, so repeated disconnect callbacks do
   * not push the start time forward.
   */
  private void recordInitialTimeIntervalIfNeeded() {
    if (mInitialTimeInterval < kReferenceValue) {
      mInitialTimeInterval = System.currentTimeMillis();
    }
  }

  /**
   * Zero is below kReferenceValue, so isChannelTimeOut returns false until the next disconnect is
   * recorded.
   */
  private void resetInitialTimeInterval() {
    mInitialTimeInterval = 0;
  }

  /**
   * Registers the state listener once. A second call without an intervening teardownChannel only
   * logs an error and keeps the existing listener.
   */
  private void prepareChannel() {
    if (mChannelStateListener != null) {
      Log.e(TAG, Trace.once().method("prepareChannel").info("mChannelStateListener exception", null));
    } else {
      mChannelStateListener = new com.syroren.im.service.Channel.StateChangedListener() {
        @Override
        public void onChannelConnected() {
          // Both callbacks hop onto the work queue, so stamping, the timeout check and the reset
          // all run there.
          HMRContext.work.async("ChannelService::onChannelConnected", new Runnable() {
            @Override
            public void run() {
              Log.w(TAG, Trace.once().method("onChannelConnected"));
              // Order matters: the timeout check inside leaveChannelIfNeed needs the disconnect
              // stamp, which the following reset clears.
              leaveChannelIfNeed();
              resetInitialTimeInterval();
            }
          });
        }

        @Override
        public void onChannelDisconnected() {
          HMRContext.work.async("ChannelService::onChannelDisconnected", new Runnable() {
            @Override
            public void run() {
              Log.w(TAG, Trace.once().method("onChannelDisconnected"));
              recordInitialTimeIntervalIfNeeded();
            }
          });
        }
      };
      HMR.getService(com.syroren.im.service.Channel.class).addStateListener(mChannelStateListener);
    }
  }

  /**
   * Clearing the field lets a later openService register a fresh listener instead of only logging
   * an error.
   */
  private void teardownChannel() {
    HMR.getService(com.syroren.im.service.Channel.class).removeStateListener(mChannelStateListener);
    mChannelStateListener = null;
  }

  @Override
  public Class[] staticDependencies() {
    return new Class[0];
  }

  @Override
  public Class[] inherentDynamicDependencies() {
    // The Channel transport service is needed for the state listener and for every RPC sent here.
    return new Class[] { com.syroren.im.service.Channel.class };
  }

  @Override
  public Class[] plantingDynamicDependencies() {
    return new Class[0];
  }

  @Override
  public void initService() {
    registerChatServiceExtensions();
    // Adds a private source for the "SignalService/P2P" topic with the IgnoreBefore strategy and
    // the constant shown. Per-channel shared sources are added only on a successful join.
    HMR.getService(MQService.class).addSource(new Source(new Source.Private("SignalService/P2P", MQService.FetchStrategy.IgnoreBefore, 300000)));
  }

  @Override
  public void openService(@NonNull RichCompletion openCompletion) {
    // Succeeds at once; opening involves no server round trip.
    prepareChannel();
    CompletionUtils.dispatchSuccess(openCompletion);
  }

  @Override
  public void closeService() {
    teardownChannel();
    resetInitialTimeInterval();
  }

  @Override
  public void addListener(ChannelServiceListener listener) {

    synchronized (mChannelServiceListeners) {
      mChannelServiceListeners.add(listener);
    }
    Log.i(TAG, Trace.once()
            .method("addChannelServiceListener")
            .info("name", listener.getClass().getSimpleName())
            .info("size", mChannelServiceListeners.size()));
  }

  @Override
  public void removeListener(ChannelServiceListener listener) {
    synchronized (mChannelServiceListeners) {
      mChannelServiceListeners.remove(listener);
    }
    Log.i(TAG, Trace.once()
            .method("removeChannelServiceListener")
            .info("name", listener.getClass().getSimpleName())
            .info("size", mChannelServiceListeners.size()));
  }

  /**
   * Rejects with error 1011 when HMR is not Opened or the user is anonymous. rCp carries only that
   * early failure, while the RPC reports through its own completion wrapping the caller's.
   */
  @Override
  public void joinChannel(@NonNull final Channel channel, @Nullable Map<String, String> userInfoMap, @Nullable final HMR.Completion completion) {
    Log.i(TAG, Trace.once()
            .method("joinChannel")
            .info("channel", channel));
    RichCompletion rCp = new RichCompletion(completion, "ChannelService::joinChannel");
    if (HMR.getState() != HMR.State.Opened || HMR.getMe().isAnonymous()) {
      CompletionUtils.dispatchFailure(rCp, new com.syroren.im.Error(1011,
              "User not login, or using anonymous mode"));
      return;
    }

    HMR.getService(com.syroren.im.service.Channel.class).run(new RPCJoinChannel(channel.getName(), userInfoMap,
            new RichCompletion(new HMR.Completion() {
              @Override
              public void onSuccess() {
                Log.i(TAG, Trace.once()
                        .method("joinChannel Done")
                        .info("channel", channel.getName()));
                // The queue source and the joined-set entry are added in a task on the work queue.
                // The caller's completion below is invoked right after posting that task, so it
                // can run before the channel is recorded and before its notifications are
                // accepted.
                HMRContext.work.async("", new Runnable() {
                  @Override
                  public void run() {
                    String topic = getTopic(channel.getName());
                    // The shared source is keyed by djbHash(topic) together with the topic and
                    // fetches with IgnoreBefore; leaveChannel removes a source built from the same
                    // pair.
                    HMR.getService(MQService.class).addSource(new Source(new Source.Shared(djbHash(topic), topic, MQService.FetchStrategy.IgnoreBefore)));
                    mJoinedChannelName.add(channel);
                  }
                });

                if (completion != null) {
                  completion.onSuccess();
                }
              }

              @Override
              public void onFailed(com.syroren.im.Error error) {
                Log.i(TAG, Trace.once()
                        .method("joinChannel fail")
                        .info("channel", channel));
                // On failure nothing is recorded, so notifications for this channel continue to be
                // dropped.
                if (completion != null) {
                  completion.onFailed(error);
                }
              }
            }, "")));
  }

  /**
   * Uses the same guard as joinChannel. On success, the shared source is removed and the channel
   * is forgotten on the work queue, after which its notifications are dropped.
   */
  @Override
  public void leaveChannel(@NonNull final Channel channel, @Nullable Map<String, String> userInfoMap, @Nullable final HMR.Completion completion) {
    Log.i(TAG, Trace.once()
            .method("leaveChannel")
            .info("channel", channel));
    RichCompletion rCp = new RichCompletion(completion, "ChannelService::leaveChannel");
    if (HMR.getState() != HMR.State.Opened || HMR.getMe().isAnonymous()) {
      CompletionUtils.dispatchFailure(rCp, new com.syroren.im.Error(1011,
              "User not login, or using anonymous mode"));
      return;
    }

    HMR.getService(com.syroren.im.service.Channel.class).run(new RPCLeaveChannel(channel.getName(),
            userInfoMap, new RichCompletion(new HMR.Completion() {
      @Override
      public void onSuccess() {
        Log.i(TAG, Trace.once()
                .method("leaveChannel Done")
                .info("channel", channel.getName()));
        HMRContext.work.async("", new Runnable() {
          @Override
          public void run() {
            String topic = getTopic(channel.getName());
            HMR.getService(MQService.class).removeSource(new Source(new Source.Shared(djbHash(topic), topic)));
            mJoinedChannelName.remove(channel);
          }
        });

        if (completion != null) completion.onSuccess();
      }

      @Override
      public void onFailed(com.syroren.im.Error error) {
        Log.i(TAG, Trace.once()
                .method("leaveChannel fail")
                .info("channel", channel.getName()));

        if (completion != null) completion.onFailed(error);
      }
    }, "")));
  }

  /**
   * The member list reaches completionArg through rCpArg, which the RPC receives directly; nothing
   * is cached locally.
   */
  @Override
  public void fetchMembers(@NonNull final Channel channel, @Nullable final HMR.CompletionArg<List<User>> completionArg) {
    RichCompletionArg rCpArg = new RichCompletionArg(completionArg, "ChannelService::fetchMembers");
    if (HMR.getState() != HMR.State.Opened || HMR.getMe().isAnonymous()) {
      CompletionUtils.dispatchFailure(rCpArg, new com.syroren.im.Error(1011,
              "User not login, or using anonymous mode"));
      return;
    }
    Log.i(TAG, Trace.once()
            .method("fetchMembers")
            .info("channel", channel));

    HMR.getService(com.syroren.im.service.Channel.class).run(new RPCFetchMembers(channel.getName(), rCpArg));
  }

  /**
   * Uses the same guard as the other fetchMembers; the key and value are handed to
   * RPCFetchMembersByAttr unchanged.
   */
  @Override
  public void fetchMembers(@NonNull final Channel channel, @NonNull final String key, @NonNull final String value, @Nullable HMR.CompletionArg<List<User>> completionArg) {
    RichCompletionArg rCpArg = new RichCompletionArg(completionArg, "ChannelService::fetchMembersByAttr");
    if (HMR.getState() != HMR.State.Opened || HMR.getMe().isAnonymous()) {
      CompletionUtils.dispatchFailure(rCpArg, new com.syroren.im.Error(1011,
              "User not login, or using anonymous mode"));
      return;
    }
    Log.i(TAG, Trace.once()
            .method("fetchMembersByAttr")
            .info("channel", channel)
            .info("key", key)
            .info("value", value));

    HMR.getService(com.syroren.im.service.Channel.class).run(new RPCFetchMembersByAttr(channel.getName(), key, value, rCpArg));

  }

  /**
   * Sends the map as given and leaves local state untouched. Listeners learn of info changes only
   * from incoming user-info notifications.
   */
  @Override
  public void setUserInfo(@NonNull final Channel channel, @NonNull final Map<String, String> userInfoMap, @Nullable final HMR.Completion completion) {
    RichCompletion rCp = new RichCompletion(completion, "ChannelService::setUserInfo");
    if (HMR.getState() != HMR.State.Opened || HMR.getMe().isAnonymous()) {
      CompletionUtils.dispatchFailure(rCp, new com.syroren.im.Error(1011,
              "User not login, or using anonymous mode"));
      return;
    }
    Log.i(TAG, Trace.once()
            .method("setUserInfo")
            .info("channel", channel)
            .info("infoMap", userInfoMap));

    HMR.getService(com.syroren.im.service.Channel.class).run(new RPCSetUserInfo(channel.getName(), userInfoMap, rCp));

  }

  /**
   * 删除自定义字段
   *
   * @param channel
   * @param keys
   * @param completion
   */
  @Override
  public void removeUserInfoByKeys(@NonNull final Channel channel, @NonNull final Set<String> keys, @Nullable final HMR.Completion completion) {
    // Uses the same guard as the other calls; the key set goes to RPCDeleteUserInfo as given.
    RichCompletion rCp = new RichCompletion(completion, "ChannelService::removeUserInfoByKeys");
    if (HMR.getState() != HMR.State.Opened || HMR.getMe().isAnonymous()) {
      CompletionUtils.dispatchFailure(rCp, new com.syroren.im.Error(1011,
              "User not login, or using anonymous mode"));
      return;
    }
    Log.i(TAG, Trace.once()
            .method("deleteUserAttrByKeys")
            .info("channel", channel)
            .info("keys", keys));

    HMR.getService(com.syroren.im.service.Channel.class).run(new RPCDeleteUserInfo(channel.getName(), keys, rCp));

  }
}
