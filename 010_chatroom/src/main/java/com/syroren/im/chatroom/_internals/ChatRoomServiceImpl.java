/*
 * Runs the chat room side of the client: it joins and leaves rooms through RPCs on the Channel
 * service, subscribes each joined room to three numeric broadcast groups and two MQ sources, and
 * turns incoming pushes into Message objects or listener callbacks. Calls go in order: initService
 * hooks sending, parsing and reporting extensions into the shared chat and statistics code, and
 * openService registers this object for channel status and state changes. Joined rooms are kept in
 * three sets (all joined, those to notify on offline, those that need pinging). The sets are read
 * by the unicast filter, the keep-alive timer and the offline checker. A disconnect starts a
 * periodic checker, and a reconnect stops it. Once the disconnect has lasted past a configurable
 * gap, the rooms are reported offline and left locally.
 */
package com.syroren.im.chatroom._internals;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;

import com.syroren.im.Error;
import com.syroren.im.HMR;
import com.syroren.im.ServiceChannel;
import com.syroren.im._internals.HMRContext;
import com.syroren.im._internals.channeladapter.ChannelAdapter;
import com.syroren.im._internals.chatsvc.ChatServiceImpl;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im._internals.mq.Source;
import com.syroren.im._internals.proto.Im;
import com.syroren.im._internals.services.mq.StatisticsReporter;
import com.syroren.im._internals.services.user.UserService;
import com.syroren.im._internals.shared.DispatchQueue;
import com.syroren.im._internals.shared.ServiceProvider;
import com.syroren.im._internals.yyp.packet.Receiver;
import com.syroren.im._internals.yyp.packet.Uint64;
import com.syroren.im.chatroom.Challenges;
import com.syroren.im.chatroom.ChatRoomInfo;
import com.syroren.im.chatroom.ChatRoomService;
import com.syroren.im.chatroom._internals.model.ChatRoomMembers;
import com.syroren.im.chatroom._internals.proto.ChatRoomProto;
import com.syroren.im.chatroom._internals.rpc.PRCFetchChatRoomProps;
import com.syroren.im.chatroom._internals.rpc.RPCAddOrUpdateChatRoomProps;
import com.syroren.im.chatroom._internals.rpc.RPCAddOrUpdateUserInfo;
import com.syroren.im.chatroom._internals.rpc.RPCBatchFetchUserInfos;
import com.syroren.im.chatroom._internals.rpc.RPCChangeChatRoomInfo;
import com.syroren.im.chatroom._internals.rpc.RPCChangeChatRoomRole;
import com.syroren.im.chatroom._internals.rpc.RPCChatRoomTextChat;
import com.syroren.im.chatroom._internals.rpc.RPCCreateChatRoom;
import com.syroren.im.chatroom._internals.rpc.RPCDeleteUserInfo;
import com.syroren.im.chatroom._internals.rpc.RPCDisableUserText;
import com.syroren.im.chatroom._internals.rpc.RPCDismissChatRoom;
import com.syroren.im.chatroom._internals.rpc.RPCFetchAdminList;
import com.syroren.im.chatroom._internals.rpc.RPCFetchChatRoomInfo;
import com.syroren.im.chatroom._internals.rpc.RPCFetchMemberCount;
import com.syroren.im.chatroom._internals.rpc.RPCFetchMemberList;
import com.syroren.im.chatroom._internals.rpc.RPCFetchMutedMemberList;
import com.syroren.im.chatroom._internals.rpc.RPCFetchOnlineUserInfoList;
import com.syroren.im.chatroom._internals.rpc.RPCFetchUserInfo;
import com.syroren.im.chatroom._internals.rpc.RPCJoinChatRoom;
import com.syroren.im.chatroom._internals.rpc.RPCKickOffUser;
import com.syroren.im.chatroom._internals.rpc.RPCLeaveChatRoom;
import com.syroren.im.chatroom._internals.rpc.RPCPingChatRoom;
import com.syroren.im.chatroom._internals.rpc.RPCPullAllAdminUser;
import com.syroren.im.chatroom._internals.rpc.RPCSendBroadcast;
import com.syroren.im.chatroom._internals.rpc.RPCSendUnicast;
import com.syroren.im.chatroom._internals.rpc.RPCSetUserInfo;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.chat.contents.Text;
import com.syroren.im.model.chat.states.Archived;
import com.syroren.im.model.completion.CompletionUtils;
import com.syroren.im.model.completion.OnFailure;
import com.syroren.im.model.completion.OnSuccess;
import com.syroren.im.model.completion.OnSuccessArg;
import com.syroren.im.model.completion.RichCompletion;
import com.syroren.im.model.completion.RichCompletionArg;
import com.syroren.im.model.id.ChatRoom;
import com.syroren.im.model.id.User;
import com.syroren.im.model.kick.KickOff;
import com.syroren.im.model.kick.KickOffEnum;
import com.syroren.im.service.Channel;
import com.syroren.im.service.ChannelStateService;
import com.syroren.im.service.MQService;
import com.yy.platform.baseservice.IChannelListener;
import com.yy.platform.baseservice.YYServiceCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A single object serves as the public service, a Channel state listener, a ServiceProvider
 * service and a channel status listener, so connection events and API calls all share the room
 * sets declared at the end of the class.
 */
public class ChatRoomServiceImpl
        implements
        ChatRoomService, Channel.StateChangedListener, ServiceProvider.Service,
        IChannelListener.IChannelStatusNotify {
    /**
     * Holds the server timestamp captured when the channel reports status 3; leaveChatRoomIfNeed
     * measures the disconnect length from it. It is 0 while unset and is reset to 0 after each
     * reconnect check.
     */
    private long mInitialTimeInterval = 0;
    /**
     * Threshold for telling a captured timestamp from an unset one: initTimeInterval refreshes
     * only below it, and leaveChatRoomIfNeed treats anything at or below it as "no timeout yet".
     */
    private static final long kReferenceValue = 946656000L; // 2000/1/1 0:0:0
    /**
     * Milliseconds of disconnection after which rooms count as timed out. It is static, so all
     * instances share it; handleAppExtras and updateDuration overwrite it, and resetDuration puts
     * it back to 60000. Example: offline duration prop "65" gives (65 - 5) * 1000 = 60000.
     */
    private static long kRejoinConditionGap = 60 * 1000; // 1min
    /**
     * Ban length in seconds sent with a kick when the caller's extra info has no Time entry.
     */
    private static final int kickTimeSec = 300;
    private static final String TAG = "ChatRoomService";
    /**
     * These three group types are each paired with a room id, and the three pairs are always
     * subscribed and unsubscribed together as one list.
     */
    private static final long onlineBCGrpType = 2147483650L;
    private static final long authBCGrpType = 2147483649L;
    private static final long textChatBCGrpType = 2147483648L;
    /**
     * Sent as the duration on every mute and unmute RPC, because doMuteOrUnmute never takes a
     * duration from the caller.
     */
    private static final int MUTED_TIME_SEC = 259200;
    /**
     * Keys read from the props map returned by a successful join; the need-ping key counts only
     * when its value equals NEED_PING_VALUE exactly.
     */
    private static final String OFFLINE_DURATION_KEY = "props_offline_check_duration";
    private static final String NEED_PING_KEY = "props_need_ping";
    private static final String NEED_PING_VALUE = "1";
    private static final String COMMON_RES_PROPS_CROSS_REGION_HEARTBEAT_DURATION = "props_cross_region_heartbeat_duration";
    /**
     * Static override for the region, filled by setRegion; getRegion falls back to the context
     * region and then to "cn" when it is empty.
     */
    private static String region;
    /**
     * Nested per room, then per fetchMembers request id. The outer entry is created on a
     * non-anonymous join and removed on leave. Each inner set collects users pushed by
     * handleMembersChanged while that request is in flight, so the paged result can be corrected
     * before delivery.
     */
    private Map<ChatRoom, Map<String, Set<User>>> fetchMembersConsistentJoinUsers = new ConcurrentHashMap<>();     // 拉取群成员里，没有拉取到，但在拉取成员期间加入群的成员;
    private Map<ChatRoom, Map<String, Set<User>>> fetchMembersConsistentLeaveUsers = new ConcurrentHashMap<>();    // 拉取群成员里，已经拉取到，但在拉取成员期间离开群的成员;

    //<editor-fold desc="ServiceProvider.Service">
    @Override
    public Class[] staticDependencies() {
        // Only Channel must exist before this service starts.
        return new Class[]{
                Channel.class
        };
    }

    @Override
    public Class[] inherentDynamicDependencies() {
        // UserService and Channel are used at runtime; openService and most API methods fetch
        // Channel on every call instead of caching it.
        return new Class[]{
                UserService.class,
                Channel.class
        };
    }

    @Override
    public Class[] plantingDynamicDependencies() {
        return null;
    }

    @Override
    public void initService() {
        // Both registrations are static hooks into shared code, so after this call every outgoing
        // and incoming chat message passes through the extensions below.
        registerChatServiceExtensions();
        registerReporterExtensions();
    }

    @Override
    public void openService(@NonNull RichCompletion completion) {
        Channel channel = HMR.getService(Channel.class);

        // Only a ServiceChannel is supported; any other Channel makes openService throw at once
        // instead of failing through the completion.
        if (channel instanceof ServiceChannel) {
            YYServiceCore serviceCore = YYServiceCore.getInstance();

            if (serviceCore != null) {
                // A Handler built with no arguments binds to the looper of the thread calling
                // openService, so status callbacks such as onStatus arrive on that thread.
                YYServiceCore.getInstance().registChannelStatusListener(this, new Handler());
            }
        } else {
            throw new RuntimeException("Please contact with developer.");
        }

        // The state listener supplies onChannelConnected and onChannelDisconnected, which drive
        // the offline check.
        HMR.<Channel>getService(Channel.class).addStateListener(this);
        CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public void closeService() {
        // Each room is left in offline mode, which removes it from chatRooms before the RPC is
        // sent. This is possible inside the loop because a CopyOnWriteArraySet iterates over a
        // snapshot. The completion is null because nobody waits on shutdown.
        if (chatRooms.size() > 0) {
            for (ChatRoom chatRoom : chatRooms) {
                Log.i(TAG, String.format(Locale.US, "leave chatRoom after closeService, roomId:%d", chatRoom.getId()));
                leaveChatRoom(chatRoom, true, null);
            }

            chatRooms.clear();
        }
        // Restores the default gap and keep-alive interval so settings from a joined room do not
        // carry over to the next open.
        resetDuration();
        HMR.<Channel>getService(Channel.class).removeStateListener(this);
        YYServiceCore serviceCore = YYServiceCore.getInstance();

        if (serviceCore != null) {
            YYServiceCore.getInstance().unregistChannelStatusListener(this);
        }
    }

    @Override
    public void onStatus(int status) {
        Channel channel = HMR.getService(Channel.class);

        if (channel instanceof ServiceChannel) {
            Class<?> hydraChannelCls = ServiceChannel.hydraChannelCls;
            ChannelAdapter adpater = ((ServiceChannel) channel).getAdapter();

            // Reacts only when the channel's adapter is an instance of the class held in
            // hydraChannelCls; for other adapters the status is ignored.
            if (hydraChannelCls != null && (hydraChannelCls.isInstance(adpater))) {
                Log.i(TAG, Trace.method("onStatus").msg("status :%d", status));

                // Only status 3 captures the initial server timestamp used later to measure how
                // long a disconnect has lasted.
                if (status == 3) {
                    onPreChannelConnected();
                }
            }
        }
    }
    //</editor-fold desc="ServiceProvider.Service">

    /************************************ ChatService extension ************************************/
    private void registerReporterExtensions() {
        // Marks a chat room Signal as reliable only when it targets one user (a unicast); for
        // broadcasts and other content it returns null.
        StatisticsReporter.registerReporterExtension(new StatisticsReporter.ReporterExtension() {
            @Override
            public Integer parseReportType(Message message) {
                Integer result = null;

                if (message.getContent() instanceof Signal) {
                    Signal sig = (Signal) message.getContent();
                    if (sig.user != null) {
                        result = StatisticsReporter.ReliableType.Reliable;
                    }
                }
                return result;
            }
        });

        // For a unicast Signal the reported receiver is the target user's id; everything else
        // returns null.
        StatisticsReporter.registerReceiverExtension(new StatisticsReporter.ReceiverExtension() {
            @Override
            public Long parseReceiver(Message message) {
                Long result = null;

                if (message.getContent() instanceof Signal) {
                    Signal sig = (Signal) message.getContent();
                    if (sig.user != null) {
                        result = sig.user.getId();
                    }
                }
                return result;
            }
        });
    }

    private void registerChatServiceExtensions() {
        // Builds the RPC for messages sent from a User to a ChatRoom and returns null for any
        // other pair or content type. Text goes as a text chat, a Signal with no user as a
        // broadcast, and a Signal with a user as a unicast.
        ChatServiceImpl.registerSendingExtension(new ChatServiceImpl.SendingExtension() {
            @Override
            public Channel.RPC makeSendingRPC(final Message message, RichCompletion completion) {
                Channel.RPC result = null;

                if (message.getSender() instanceof User
                        && message.getReceiver() instanceof ChatRoom) {
                    final ChatRoom room = (ChatRoom) message.getReceiver();

                    if (message.getContent() instanceof Text) {
                        result = new RPCChatRoomTextChat(room.getId(), ((Text) message.getContent()).getText(),
                                new HashMap<String, String>() {{
                                    put("uuid", message.getUuid());
                                    if (message.getAppExtra() != null) {
                                        put("extra", message.getAppExtra());
                                    }
                                }}, message.getKvExtra(), completion);
                    } else if (message.getContent() instanceof Signal) {
                        Signal sig = (Signal) message.getContent();
                        if (sig.user == null) {
                            result = new RPCSendBroadcast(message, completion);
                        } else {
                            result = new RPCSendUnicast(message, completion);
                        }
                    }
                }
                return result;
            }
        });

        ChatServiceImpl.registerParserExtension(new ChatServiceImpl.ParserExtension() {
            @Override
            public String toString() {
                // The label "ChatRoom" identifies this parser wherever the extension is printed.
                return "ChatRoom";
            }

            @Override
            public Message parseMessage(String service, String function, byte[] data) {
                Message result = null;

                try {
                    if ("chatroom_textchat".equals(service) && "TextChatBc".equals(function)) {
                        result = handleTextMessage(data);
                    } else if ("chatroom_auther".equals(service) && "UpdateRolerBc".equals(function)) {
                        handleMemberRoleChanged(data);
                    } else if ("chatroom_auther".equals(service) && "KickOffUserBc".equals(function)) {
                        handleMemberKicked(data);
                    } else if ("chatroom_auther".equals(service) && "DismissChatRoomBc".equals(function)) {
                        handleChatRoomDeleted(data);
                    } else if ("chatroom_auther".equals(service) && "DisableUserTextBc".equals(function)) {
                        handleChatMutation(data);
                    }
                } catch (Throwable t) {
                    Log.e(TAG, Trace.method("parseMessage")
                            .info("function", function)
                            .info("service", service)
                            .info("exception", t.getMessage()));
                }
                return result;
            }

            @Override
            public Message parseMessage(Im.Msg msg, Source fromSource) {
                try {
                    // Routes by action code. Unicast and broadcast return their message at once
                    // and so never reach the integrity check below; the other branches notify
                    // listeners, then reach it and return null. Unknown actions go straight to the
                    // integrity check.
                    if (msg.getAction() == 1200001) {
                        return handleUnicastMessage(msg.getContent().toByteArray());
                    } else if (msg.getAction() == 1250005) {
                        return handleBroadcastMessage(msg.getContent().toByteArray());
                    } else if (msg.getAction() == 1270001) {
                        handleUserCountChanged(msg.getContent().toByteArray());
                    } else if (msg.getAction() == 1270002) {
                        handleMembersChanged(msg.getContent().toByteArray());
                    } else if (msg.getAction() == 1250006) {
                        handleUserInfoChanged(msg.getContent().toByteArray());
                    } else if (msg.getAction() == 1250007) {
                        handleChatRoomPropChanged(msg.getContent().toByteArray());
                    } else if (msg.getAction() == 1250002) {
                        handleBasicInfoChanged(msg.getContent().toByteArray());
                    }

                    fromSource.checkIntegrity(msg);
                } catch (Throwable t) {
                    Log.e(TAG, Trace.method("parse")
                            .info("action", msg.getAction())
                            .info("msg", msg.getContent())
                            .info("exception", t.getMessage()));
                }

                return null;
            }
        });
    }

    //<editor-fold desc="MQ">
    private String getSharedTopic(String roomid) {
        // One topic per room under the app id, for example app 7 and room 42 give "ChatRoom/7/42".
        return String.format(Locale.US, "ChatRoom/%s/%s", HMRContext.appId, roomid);
    }

    private String getPrivatedTopic() {
        // The private topic has no room id, so every joined room adds and removes a source on the
        // same topic.
        return String.format(Locale.US, "ChatRoom/%s", HMRContext.appId);
    }

    @Override
    public void setRegion(String region) {
        // Lowercased with Locale.US so the result does not depend on the device locale; a null
        // argument throws a NullPointerException from toLowerCase.
        ChatRoomServiceImpl.region = region.toLowerCase(Locale.US);
    }

    public static String getRegion() {
        // Fallback order: the value from setRegion if non-empty, then the area of the context
        // region, then "cn". Example: setRegion("EU") makes this return "eu" whatever the context
        // holds.
        String result;

        if (!TextUtils.isEmpty(region)) {
            result = region;
        } else if (HMRContext.region != null) {
            result = HMRContext.region.area;
        } else {
            result = "cn";
        }
        return result;
    }
    //</editor-fold desc="MQ">

    //<editor-fold desc="ChatRoomService">
    @Override
    public void createChatRoom(@NonNull ChatRoomInfo chatRoomInfo, final @NonNull HMR.CompletionArg<ChatRoom> completion) {
        RichCompletionArg<ChatRoom> rCompletion = new RichCompletionArg<>(completion);

        // Like every method that changes a room, creation needs an opened session and a
        // non-anonymous user; otherwise the completion fails with code 1011 and no RPC is sent.
        if (HMR.getState() == HMR.State.Opened && !HMR.getMe().isAnonymous()) {
            Log.i(TAG, Trace.method("createChatRoom")
                    .msg("createChatRoom subject:%s", chatRoomInfo.getName())
            );
            ServiceProvider.get(Channel.class).run(new RPCCreateChatRoom(chatRoomInfo, rCompletion));
        } else {
            CompletionUtils.dispatchFailure(rCompletion, new Error(1011, "User not login, or using anonymous mode"));
        }
    }

    @Override
    public void dismissChatRoom(@NonNull ChatRoom chatRoom, @Nullable HMR.Completion completion) {
        RichCompletion rCompletion = new RichCompletion(completion);

        if (HMR.getState() == HMR.State.Opened && !HMR.getMe().isAnonymous()) {
            Log.i(TAG, Trace.method("dismissChatRoom")
                    .msg("deleteChatRoom chatRoom: %s", chatRoom.getId()));
            // The room id is narrowed to int as the RPC constructor takes it; ids beyond the int
            // range keep only their low 32 bits.
            ServiceProvider.get(Channel.class).run(new RPCDismissChatRoom(Long.valueOf(chatRoom.getId()).intValue(), rCompletion));
        } else {
            CompletionUtils.dispatchFailure(rCompletion, new Error(1011, "User not login, or using anonymous mode"));
        }
    }

    /**
     * Applies the tuning props from a join result. The offline gap is shortened by five seconds
     * and converted to milliseconds. When pinging is requested, the heartbeat duration, if
     * present, goes through updateDuration, which runs after the offline gap is set and so
     * overwrites it. The room then joins the ping set.
     */
    private void handleAppExtras(ChatRoom chatRoom, Map<String, String> appExtras) {
        Log.i(TAG, "handleAppExtras: " + appExtras);
        String duration = appExtras.get(OFFLINE_DURATION_KEY);

        if (!TextUtils.isEmpty(duration)) {
            try {
                // Example: "35" gives (35 - 5) * 1000 = 30000 ms. A non-numeric value is logged
                // and the previous gap stays.
                kRejoinConditionGap = (Long.valueOf(duration) - 5) * 1000;
            } catch (Exception e) {
                Log.e(TAG, String.format(Locale.US, "[%s] Parse offline duration exception!", duration));
            }
        }

        String key = appExtras.get(NEED_PING_KEY);
        if (NEED_PING_VALUE.equals(key)) {
            // 拉取业务定制的心跳周期
            String keepAliveDuration = appExtras.get(COMMON_RES_PROPS_CROSS_REGION_HEARTBEAT_DURATION);
            if (!TextUtils.isEmpty(keepAliveDuration)) {
                try {
                    // Example: "30" makes updateDuration set the gap to 30000 ms and the
                    // keep-alive interval to 10 s, and "0" restores the defaults.
                    int kDuration = Integer.parseInt(keepAliveDuration);
                    updateDuration(kDuration);
                } catch (Exception e) {
                    Log.e(TAG, String.format(Locale.US, "[%s] Parse duration exception!", keepAliveDuration));
                }
            }

            // Added even when no heartbeat duration was given, in which case pings use the current
            // interval.
            addPingChatRoom(chatRoom);
        }
    }

    @Override
    public void join(@NonNull final ChatRoom chatRoom, @NonNull final Map<String, String> joinProps, @NonNull final Challenges.JoiningCompletion completion) {
        Log.i(TAG, Trace.method("join")
                .msg("join chatRoom: %s", chatRoom.getId()));

        // Unlike most methods, join reports the not-opened failure itself on the main queue, since
        // Challenges.JoiningCompletion is not wrapped in a RichCompletion.
        if (HMR.getState() != HMR.State.Opened) {
            DispatchQueue.main.async(new Runnable() {
                @Override
                public void run() {
                    completion.onFailure(new Error(1011, "User not login"));
                }
            });
            return;
        }

        // An anonymous user is never joined on the server. It only subscribes to the broadcast
        // groups and is recorded in chatRooms, and it gets no MQ sources, no consistency maps, no
        // local-room entry and no ping.
        if (HMR.getMe().isAnonymous()) {
            HMRContext.work.async(new Runnable() {
                @Override
                public void run() {
                    _subscribeChatRoomBC(chatRoom,
                            new RichCompletion().onSuccess(new OnSuccess() {
                                @Override
                                public void onSuccess() {
                                    addChatRoom(chatRoom);

                                    DispatchQueue.main.async(new Runnable() {
                                        @Override
                                        public void run() {
                                            completion.onSucceed();
                                        }
                                    });
                                }
                            }).onFailure(new OnFailure() {
                                @Override
                                public void onFailure(final Error error) {
                                    DispatchQueue.main.async(new Runnable() {
                                        @Override
                                        public void run() {
                                            completion.onFailure(error);
                                        }
                                    });
                                }
                            }));
                }
            });
        } else {
            HMRContext.work.async(new Runnable() {
                @Override
                public void run() {
                    // The RPC runs on the work queue. The two challenge callbacks let the server
                    // ask for a password or an app challenge before the join completes, and both
                    // are relayed to the caller on the main queue.
                    ServiceProvider.get(Channel.class).run(new RPCJoinChatRoom((int) chatRoom.getId(), joinProps, new Challenges.JoiningCompletionArg<Map<String, String>>() {
                        @Override
                        public void onReceiveChallenge(final Challenges.Password challenge) {
                            DispatchQueue.main.async(new Runnable() {
                                @Override
                                public void run() {
                                    completion.onReceiveChallenge(challenge);
                                }
                            });
                        }

                        @Override
                        public void onReceiveChallenge(final Challenges.AppChallenge challenge) {
                            DispatchQueue.main.async(new Runnable() {
                                @Override
                                public void run() {
                                    completion.onReceiveChallenge(challenge);
                                }
                            });
                        }

                        @Override
                        public void onSucceed(Map<String, String> props) {
                            Log.i(TAG, Trace.method("joinChatRoomDone").info("id", chatRoom.getId()).info("props", props));
                            // Created before anything else so member pushes that arrive right
                            // after the join are tracked. put replaces any earlier maps, so
                            // rejoining drops pending corrections from before.
                            fetchMembersConsistentJoinUsers.put(chatRoom, new ConcurrentHashMap<String, Set<User>>(16));
                            fetchMembersConsistentLeaveUsers.put(chatRoom, new ConcurrentHashMap<String, Set<User>>(16));
                            // Adds the shared room source and the private app source to MQService
                            // before the room is recorded.
                            handleJoinChatRoom(chatRoom);
                            handleAppExtras(chatRoom, props);
                            Log.i(TAG, Trace.method("handleAppExtrasDone").info("rejoinConditionGap", kRejoinConditionGap));
                            // chatRooms lets unicasts through and is left on timeout;
                            // localChatRooms is told when this user goes offline. A non-anonymous
                            // join goes into both.
                            addChatRoom(chatRoom);
                            addLocalChatRoom(chatRoom);

                            // The room is already recorded and its sources added when this runs,
                            // so the caller's success or failure reflects only the broadcast
                            // subscription.
                            _subscribeChatRoomBC(chatRoom,
                                    new RichCompletion().onSuccess(new OnSuccess() {
                                        @Override
                                        public void onSuccess() {
                                            DispatchQueue.main.async(new Runnable() {
                                                @Override
                                                public void run() {
                                                    completion.onSucceed();
                                                }
                                            });
                                        }
                                    }).onFailure(new OnFailure() {
                                        @Override
                                        public void onFailure(final Error error) {
                                            DispatchQueue.main.async(new Runnable() {
                                                @Override
                                                public void run() {
                                                    completion.onFailure(error);
                                                }
                                            });
                                        }
                                    }));
                        }

                        @Override
                        public void onFailure(@NonNull final Error error) {
                            DispatchQueue.main.async(new Runnable() {
                                @Override
                                public void run() {
                                    completion.onFailure(error);
                                }
                            });
                        }
                    }));
                }
            });
        }
    }

    @Override
    public void leave(@NonNull final ChatRoom chatRoom, @Nullable final HMR.Completion completion) {
        Log.i(TAG, Trace.method("leave")
                .msg("leave chatRoom: %s", chatRoom.getId()));

        final RichCompletion rCompletion = new RichCompletion(completion);
        // The state check runs on the caller's thread, and the leave itself runs on the work
        // queue.
        if (HMR.getState() != HMR.State.Opened) {
            CompletionUtils.dispatchFailure(rCompletion, new Error(1011, "User not login"));
            return;
        }

        Log.i(TAG, Trace.method("leave").msg("leave chatRoom: %s", chatRoom.getId()));
        HMRContext.work.async(new Runnable() {
            @Override
            public void run() {
                // offlineMode false defers local cleanup until the server confirms the leave, so a
                // failed RPC leaves the room recorded.
                leaveChatRoom(chatRoom, false, rCompletion);
            }
        });
    }

    @Override
    public void kick(@NonNull final ChatRoom chatRoom, @NonNull final User member,
                     @Nullable final Map<EKickInfo, String> extraInfo, @NonNull HMR.Completion completion) {
        final RichCompletion rCompletion = new RichCompletion(completion);
        if (HMR.getState() != HMR.State.Opened || HMR.getMe().isAnonymous()) {
            CompletionUtils.dispatchFailure(rCompletion, new Error(1011, "User not login, or using anonymous mode"));
            return;
        }

        Log.i(TAG, Trace.method("kick")
                .msg("kick id:%s fellow:%s", chatRoom.getId(), member.getId())
        );

        HMRContext.work.async(new Runnable() {
            @Override
            public void run() {
                // Example: extra info {Time: "600"} kicks for 600 s, and with no Time entry the
                // ban is 300 s. The reason defaults to the empty string.
                long secs = kickTimeSec;
                String reason = "";

                if (extraInfo != null && extraInfo.containsKey(EKickInfo.Time)) {
                    secs = Long.parseLong(extraInfo.get(EKickInfo.Time));
                }
                if (extraInfo != null && extraInfo.containsKey(EKickInfo.Reason)) {
                    reason = extraInfo.get(EKickInfo.Reason);
                }
                ServiceProvider.get(Channel.class).run(
                        new RPCKickOffUser(member.getId(), (int) chatRoom.getId(), secs, reason, rCompletion)
                );
            }
        });
    }

    @Override
    public void addRole(@NonNull ChatRoom chatRoom, @NonNull User member, @NonNull String role, @NonNull HMR.Completion completion) {
        RichCompletion rCompletion = new RichCompletion(completion);
        if (HMR.getState() != HMR.State.Opened || HMR.getMe().isAnonymous()) {
            CompletionUtils.dispatchFailure(rCompletion, new Error(1011, "User not login, or using anonymous mode"));
            return;
        }

        Log.i(TAG, Trace.method("addRole")
                .msg("addRole id:%s fellow:%s role:%s", chatRoom.getId(), member.getId(), role)
        );
        // The role string is wrapped in an AdminRoleTypeEnum and sent with ADD; removeRole sends
        // the same RPC with REMOVE.
        ServiceProvider.get(Channel.class).run(
                new RPCChangeChatRoomRole(chatRoom.getId(), member.getId(), new ChatRoomProto.AdminRoleTypeEnum(role),
                        ChatRoomProto.ChatRoomOpEnum.ADD, rCompletion));
    }

    @Override
    public void removeRole(@NonNull ChatRoom chatRoom, @NonNull User member, @NonNull String role, @NonNull HMR.Completion completion) {
        RichCompletion rCompletion = new RichCompletion(completion);

        if (HMR.getState() != HMR.State.Opened || HMR.getMe().isAnonymous()) {
            CompletionUtils.dispatchFailure(rCompletion, new Error(1011, "User not login, or using anonymous mode"));
            return;
        }

        Log.i(TAG, Trace.method("removeRole")
                .msg("removeRole id:%s fellow:%s role:%s", chatRoom.getId(), member.getId(), role)
        );
        ServiceProvider.get(Channel.class).run(
                new RPCChangeChatRoomRole(chatRoom.getId(), member.getId(), new ChatRoomProto.AdminRoleTypeEnum(role),
                        ChatRoomProto.ChatRoomOpEnum.REMOVE, rCompletion)
        );
    }

    @Override
    public void fetchMembers(@NonNull final ChatRoom chatRoom, final int num, final int offset, @NonNull HMR.CompletionArg<List<User>> completion) {
        final RichCompletionArg<List<User>> rCompletion = new RichCompletionArg<>(completion);
        if (HMR.getState() != HMR.State.Opened) {
            CompletionUtils.dispatchFailure(rCompletion, new Error(1011, "User not login"));
            return;
        }

        // Formatting with "%s" gives the UUID's standard string, used both as the key in the maps
        // and as the id sent in the RPC.
        final String requestId = String.format(Locale.US, "%s", UUID.randomUUID());
        Map<String, Set<User>> joinUsers = fetchMembersConsistentJoinUsers.get(chatRoom);
        if (joinUsers != null) {
            // Registered before the RPC is queued, so a push handled during the request always
            // finds this entry.
            joinUsers.put(requestId, new HashSet<User>());
        }

        Map<String, Set<User>> leaveUsers = fetchMembersConsistentLeaveUsers.get(chatRoom);
        if (leaveUsers != null) {
            leaveUsers.put(requestId, new HashSet<User>());
        }

        Log.i(TAG, Trace.method("fetchMembers")
                .msg("fetchMembers id:%s num:%s pos:%s, requestId:%s", chatRoom.getId(), num, offset, requestId));
        HMRContext.work.async(new Runnable() {
            @Override
            public void run() {
                ServiceProvider.get(Channel.class).run(new RPCFetchMemberList(requestId, (int) chatRoom.getId(), num, offset,
                        new RichCompletionArg<ChatRoomMembers>().onSuccess(new OnSuccessArg<ChatRoomMembers>() {
                            @Override
                            public void onSuccess(ChatRoomMembers result) {
                                // Merge example: the server returns [A, B]; during the fetch C
                                // joins and B leaves. The join set adds C, which is absent from
                                // the fetched set, and the leave set removes B, which is present,
                                // so the caller gets [A, C].
                                List<User> users = result.getUsers();
                                // The membership checks below look at this snapshot of the
                                // server's list, not at the list as it is being changed.
                                Set<User> userSet = new HashSet<>(users);

                                Map<String, Set<User>> joinUsers = fetchMembersConsistentJoinUsers.get(chatRoom);
                                if (joinUsers != null && joinUsers.get(result.getRequestId()) != null) {
                                    for (User user : joinUsers.get(result.getRequestId())) {
                                        if (!userSet.contains(user)) {
                                            users.add(user);
                                        }
                                    }
                                    // Removing the entry stops later pushes from adding to a
                                    // request that has already finished.
                                    joinUsers.remove(requestId);
                                }

                                Map<String, Set<User>> leaveUsers = fetchMembersConsistentLeaveUsers.get(chatRoom);
                                if (leaveUsers != null && leaveUsers.get(result.getRequestId()) != null) {
                                    for (User user : leaveUsers.get(result.getRequestId())) {
                                        if (userSet.contains(user)) {
                                            users.remove(user);
                                        }
                                    }
                                    leaveUsers.remove(requestId);
                                }

                                CompletionUtils.dispatchSuccess(rCompletion, users);
                            }
                        })
                                .onFailure(new OnFailure() {
                                    @Override
                                    public void onFailure(Error error) {
                                        // On failure both entries are dropped so they do not keep
                                        // collecting users for a request that will never be
                                        // merged.
                                        Map<String, Set<User>> joinUsers = fetchMembersConsistentJoinUsers.get(chatRoom);
                                        if (joinUsers != null && joinUsers.size() > 0) {
                                            joinUsers.remove(requestId);
                                        }

                                        Map<String, Set<User>> leaveUsers = fetchMembersConsistentLeaveUsers.get(chatRoom);
                                        if (leaveUsers != null) {
                                            leaveUsers.remove(requestId);
                                        }

                                        CompletionUtils.dispatchFailure(rCompletion, error);

                                    }
                                })
                )
                );
            }
        });
    }

    @Override
    public void fetchRoleMembers(@NonNull final ChatRoom chatRoom, final boolean online,
                                 @NonNull HMR.CompletionArg<Map<String, List<User>>> completion) {
        RichCompletionArg<Map<String, List<User>>> rCompletion = new RichCompletionArg<>(completion);
        if (HMR.getState() != HMR.State.Opened) {
            CompletionUtils.dispatchFailure(rCompletion, new Error(1011, "User not login"));
            return;
        }

        Log.i(TAG, Trace.method("fetchRoleMembers")
                .msg("fetch all roler Members id:%s, online:%s", chatRoom.getId(), online)
        );

        // The online flag chooses between two RPCs, both asked for role "all"; the result groups
        // users by role name.
        if (online) {
            ServiceProvider.get(Channel.class).run(new RPCFetchAdminList((int) chatRoom.getId(), "all", rCompletion));
        } else {
            ServiceProvider.get(Channel.class).run(new RPCPullAllAdminUser((int) chatRoom.getId(), "all", rCompletion));
        }
    }

    @Override
    public void fetchMemberCount(@NonNull ChatRoom chatRoom, @NonNull HMR.CompletionArg<Integer> completion) {
        RichCompletionArg<Integer> rCompletion = new RichCompletionArg<>(completion);
        if (HMR.getState() != HMR.State.Opened) {
            CompletionUtils.dispatchFailure(rCompletion, new Error(1011, "User not login"));
            return;
        }

        Log.i(TAG, Trace.method("fetchMemberCount")
                .msg("id:%s", chatRoom.getId()));
        ServiceProvider.get(Channel.class).run(new RPCFetchMemberCount((int) chatRoom.getId(), rCompletion));
    }

    @Override
    public void fetchBasicInfo(@NonNull ChatRoom chatRoom, @NonNull HMR.CompletionArg<ChatRoomInfo> completion) {
        RichCompletionArg<ChatRoomInfo> rCompletion = new RichCompletionArg<>(completion);

        if (HMR.getState() != HMR.State.Opened) {
            CompletionUtils.dispatchFailure(rCompletion, new Error(1011, "User not login"));
            return;
        }

        Log.i(TAG, Trace.method("fetchBasicInfo")
                .msg("fetchBasicInfo id:%s", chatRoom.getId()));
        ServiceProvider.get(Channel.class).run(new RPCFetchChatRoomInfo((int) chatRoom.getId(), rCompletion));
    }

    @Override
    public void changeBasicInfo(@NonNull ChatRoom chatRoom, @NonNull Map<ChatRoomInfo.BasicInfoType, String> propInfo,
                                @Nullable HMR.Completion completion) {
        RichCompletion rCompletion = new RichCompletion(completion);

        if (HMR.getState() != HMR.State.Opened || HMR.getMe().isAnonymous()) {
            CompletionUtils.dispatchFailure(rCompletion, new Error(1011, "User not login"));
            return;
        }

        Log.i(TAG, Trace.method("changeBasicInfo")
                .msg("changeBasicInfo id:%s", chatRoom.getId()));
        ServiceProvider.get(Channel.class).run(new RPCChangeChatRoomInfo((int) chatRoom.getId(), propInfo, rCompletion));
    }

    @Override
    public void fetchChatRoomInfo(@NonNull ChatRoom chatRoom, @Nullable HMR.CompletionArg<Map<String, String>> completion) {
        RichCompletionArg<Map<String, String>> rCompletion = new RichCompletionArg<>(completion);

        if (HMR.getState() != HMR.State.Opened || HMR.getMe().isAnonymous()) {
            CompletionUtils.dispatchFailure(rCompletion, new Error(1011, "User not login"));
            return;
        }

        Log.i(TAG, Trace.method("fetchChatRoomInfo")
                .msg("chatRoom: %s", chatRoom.getId()));
        ServiceProvider.get(Channel.class).run(new PRCFetchChatRoomProps(chatRoom.getId(), rCompletion));
    }

    @Override
    public void addOrUpdateChatRoomInfo(@NonNull ChatRoom chatRoom, @NonNull Map<String, String> infoMap,
                                        @Nullable HMR.Completion completion) {
        RichCompletion rCompletion = new RichCompletion(completion);

        if (HMR.getState() != HMR.State.Opened || HMR.getMe().isAnonymous()) {
            CompletionUtils.dispatchFailure(rCompletion, new Error(1011, "User not login"));
            return;
        }

        Log.i(TAG, Trace.method("addOrUpdateChatRoomInfo")
                .info("chatRoom", chatRoom.getId())
                .info("info", infoMap));
        ServiceProvider.get(Channel.class).run(new RPCAddOrUpdateChatRoomProps(chatRoom.getId(), infoMap, rCompletion));
    }

    @Override
    public void muteMember(@NonNull ChatRoom chatRoom, @NonNull User member, @Nullable String reason, @NonNull HMR.Completion completion) {
        doMuteOrUnmute(chatRoom, member, reason, true, completion);
    }

    @Override
    public void unmuteMember(@NonNull ChatRoom chatRoom, @NonNull User member, @Nullable String reason, @NonNull HMR.Completion completion) {
        doMuteOrUnmute(chatRoom, member, reason, false, completion);
    }

    private void doMuteOrUnmute(ChatRoom chatRoom, User member, String reason, boolean disable,
                                HMR.Completion completion) {
        RichCompletion rCompletion = new RichCompletion(completion);

        if (HMR.getState() != HMR.State.Opened || HMR.getMe().isAnonymous()) {
            CompletionUtils.dispatchFailure(rCompletion, new Error(1011, "User not login"));
            return;
        }

        Log.i(TAG, Trace.method("doMuteOrUnmute")
                .msg((disable ? "mute" : "unmute") + " id:%s member:%s", chatRoom.getId(), member.getId()));
        HMR.<Channel>getService(Channel.class).run(
                new RPCDisableUserText(
                        HMR.getMe().getId(),
                        member.getId(),
                        (int) chatRoom.getId(),
                        MUTED_TIME_SEC,
                        disable,
                        reason == null ? "" : reason,
                        rCompletion
                ));
    }

    @Override
    public void fetchMutedUsers(@NonNull ChatRoom chatRoom, @NonNull HMR.CompletionArg<Set<User>> completion) {
        RichCompletionArg<Set<User>> rCompletion = new RichCompletionArg<>(completion);

        if (HMR.getState() != HMR.State.Opened) {
            CompletionUtils.dispatchFailure(rCompletion, new Error(1011, "User not login"));
            return;
        }

        Log.i(TAG, Trace.method("fetchMutedUsers")
                .msg("fetchMutedMembers roomId:%s", chatRoom.getId()));
        HMR.<Channel>getService(Channel.class).run(
                new RPCFetchMutedMemberList((int) chatRoom.getId(), rCompletion)
        );
    }

    @Override
    public void isMuted(@NonNull final ChatRoom chatRoom, @NonNull final User member, @NonNull HMR.CompletionArg<Boolean> completion) {
        final RichCompletionArg<Boolean> rCompletion = new RichCompletionArg<>(completion);

        fetchMutedUsers(chatRoom, new HMR.CompletionArg<Set<User>>() {
            @Override
            public void onSuccess(Set<User> mutedMembers) {
                if (mutedMembers.size() > 0 && mutedMembers.contains(member)) {
                    CompletionUtils.dispatchSuccess(rCompletion, true);
                } else {
                    CompletionUtils.dispatchSuccess(rCompletion, false);
                }
            }

            @Override
            public void onFailed(Error error) {
                CompletionUtils.dispatchFailure(rCompletion, error);
            }
        });
    }

    @Override
    public void fetchOnlineUserInfoList(@NonNull ChatRoom chatRoom, @NonNull HMR.CompletionArg<Map<User, Map<String, String>>> completion) {
        RichCompletionArg<Map<User, Map<String, String>>> rCompletion = new RichCompletionArg<>(completion);

        if (HMR.getState() != HMR.State.Opened || HMR.getMe().isAnonymous()) {
            CompletionUtils.dispatchFailure(rCompletion, new Error(1011, "User not login, or using anonymous mode"));
            return;
        }

        Log.i(TAG, Trace.method("fetchOnlineUserInfoList").info("chatRoom", chatRoom.getId()));
        // Returns each online user's key/value info map for the room.
        HMR.<Channel>getService(Channel.class).run(new RPCFetchOnlineUserInfoList(chatRoom.getId(), rCompletion));
    }

    @Override
    public void batchFetchUserInfos(@NonNull ChatRoom chatRoom, @NonNull Set<User> users, @Nullable HMR.CompletionArg<Map<User, Map<String, String>>> completion) {
        RichCompletionArg<Map<User, Map<String, String>>> rCompletion = new RichCompletionArg<>(completion);

        if (HMR.getState() != HMR.State.Opened || HMR.getMe().isAnonymous()) {
            CompletionUtils.dispatchFailure(rCompletion, new Error(1011, "User not login, or using anonymous mode"));
            return;
        }

        Log.i(TAG, Trace.method("batchFetchUserInfos").info("chatRoom", chatRoom.getId()).info("users", users));
        HMR.<Channel>getService(Channel.class).run(new RPCBatchFetchUserInfos(chatRoom.getId(), users, rCompletion));
    }

    @Override
    public void fetchUserInfo(@NonNull ChatRoom chatRoom, @NonNull User member, @NonNull HMR.CompletionArg<Map<String, String>> completion) {
        RichCompletionArg<Map<String, String>> rCompletion = new RichCompletionArg<>(completion);

        if (HMR.getState() != HMR.State.Opened || HMR.getMe().isAnonymous()) {
            CompletionUtils.dispatchFailure(rCompletion, new Error(1011, "User not login, or using anonymous mode"));
            return;
        }

        Log.i(TAG, Trace.method("fetchUserInfo").info("chatRoom", chatRoom.getId()).info("user", member.getId()));
        HMR.<Channel>getService(Channel.class).run(new RPCFetchUserInfo(chatRoom.getId(), member.getId(), rCompletion));
    }

    @Override
    public void setUserInfo(@NonNull ChatRoom chatRoom, @NonNull Map<String, String> infoMap, @Nullable HMR.Completion completion) {
        RichCompletion rCompletion = new RichCompletion(completion);

        if (HMR.getState() != HMR.State.Opened || HMR.getMe().isAnonymous()) {
            CompletionUtils.dispatchFailure(rCompletion, new Error(1011, "User not login, or using anonymous mode"));
            return;
        }

        Log.i(TAG, Trace.method("setUserInfo").info("chatRoom", chatRoom.getId()).info("infoMap", infoMap));
        // Unlike addOrUpdateUserInfo, this uses the set RPC; the matching push arrives as op SET
        // rather than UPDATE in handleUserInfoChanged.
        HMR.<Channel>getService(Channel.class).run(new RPCSetUserInfo(chatRoom.getId(), infoMap, rCompletion));
    }

    @Override
    public void deleteUserInfoByKeys(@NonNull ChatRoom chatRoom, @NonNull Set<String> keys, @Nullable HMR.Completion completion) {
        RichCompletion rCompletion = new RichCompletion(completion);

        if (HMR.getState() != HMR.State.Opened || HMR.getMe().isAnonymous()) {
            CompletionUtils.dispatchFailure(rCompletion, new Error(1011, "User not login, or using anonymous mode"));
            return;
        }

        Log.i(TAG, Trace.method("deleteUserInfoByKeys").info("chatRoom", chatRoom.getId()).info("keys", keys));
        // Deletes the given keys from the current user's own info, since the id sent is always
        // HMR.getMe().
        HMR.<Channel>getService(Channel.class).
                run(new RPCDeleteUserInfo(chatRoom.getId(), HMR.getMe().getId(), keys, rCompletion));
    }

    @Override
    public void addOrUpdateUserInfo(@NonNull ChatRoom chatRoom, @NonNull Map<String, String> infoMap, @Nullable HMR.Completion completion) {
        RichCompletion rCompletion = new RichCompletion(completion);

        if (HMR.getState() != HMR.State.Opened || HMR.getMe().isAnonymous()) {
            CompletionUtils.dispatchFailure(rCompletion, new Error(1011, "User not login, or using anonymous mode"));
            return;
        }

        Log.i(TAG, Trace.method("addOrUpdateUserInfo").info("chatRoom", chatRoom.getId()).info("info", infoMap));
        HMR.<Channel>getService(Channel.class).
                run(new RPCAddOrUpdateUserInfo(chatRoom.getId(), infoMap, rCompletion));
    }

    @Override
    public void addListener(@NonNull ChatRoomListener listener) {
        // Copy-on-write sets ignore duplicate listeners, and the dispatch loops iterate over a
        // snapshot, so listeners may be added or removed during a callback.
        listeners.add(listener);
        Log.d(TAG, Trace.method("addListener").info("name", listener.getClass().getSimpleName()).info("size", listeners.size()));
    }

    @Override
    public void removeListener(@NonNull ChatRoomListener listener) {
        listeners.remove(listener);
        Log.d(TAG, Trace.method("removeListener").info("name", listener.getClass().getSimpleName()).info("size", listeners.size()));
    }

    @Override
    public void addMemberListener(@NonNull MemberListener listener) {
        memberListeners.add(listener);
        Log.d(TAG, Trace.method("addMemberListener").info("name", listener.getClass().getSimpleName()).info("size", memberListeners.size()));
    }

    @Override
    public void removeMemberListener(@NonNull MemberListener listener) {
        memberListeners.remove(listener);
        Log.d(TAG, Trace.method("removeMemberListener").info("name", listener.getClass().getSimpleName()).info("size", memberListeners.size()));
    }
    //</editor-fold desc="ChatRoomService">

    //<editor-fold desc="Receive Message">
    private Message handleTextMessage(byte[] data) {
        Receiver receiver = new Receiver(data);
        receiver.parseHeader();

        if (receiver.getUri().intValue() != 773837) {
            return null;
        }

        ChatRoomProto.PCS_TextChatBc bc = new ChatRoomProto.PCS_TextChatBc();
        receiver.unmarshallWrap(bc);

        ChatRoom chatRoom = new ChatRoom(bc.roomId.longValue());
        Text text = new Text(bc.chat);
        Message chatMessage = new Message(chatRoom, text);

        chatMessage.setState(new Archived());
        chatMessage.setSender(new User(bc.uid.longValue()));

        // The uuid put in by the sending extension is reused so a sender can match its own
        // message; if it is missing, a random one is used.
        String uuid = bc.chatProps.get("uuid");
        if (TextUtils.isEmpty(uuid)) {
            chatMessage.setUuid(UUID.randomUUID().toString());
        } else {
            chatMessage.setUuid(bc.chatProps.get("uuid"));
        }
        chatMessage.setAppExtra(bc.chatProps.get("extra"));

        // An empty extension map leaves the message's kv extra unset instead of an empty map.
        if (bc.extProps != null && bc.extProps.size() > 0) {
            chatMessage.setKvExtra(bc.extProps);
        }

        // Stamped with the local receive time; this broadcast carries no timestamp here, unlike
        // unicast and broadcast signals.
        chatMessage.setTimestamp((System.currentTimeMillis()));

        return chatMessage;
    }

    /**
     * Builds a unicast Signal message, but only for rooms this client has recorded in chatRooms;
     * unicasts for other rooms are logged and return null.
     */
    private Message handleUnicastMessage(byte[] data) {
        Receiver receiver = new Receiver(data);
        receiver.parseHeader();

        if (receiver.getUri().intValue() != 526029) {
            Log.e(TAG, Trace.method("SendUnicastUc error")
                    .msg("uri error :%d", receiver.getUri().intValue()));
            return null;
        }

        ChatRoomProto.PCS_SendUnicastUc uc = new ChatRoomProto.PCS_SendUnicastUc();
        receiver.unmarshallWrap(uc);

        ChatRoom cRoom = new ChatRoom(uc.roomId.longValue());
        User uReceiver = new User(uc.receiver.longValue());

        if (chatRooms.size() <= 0) {
            Log.e(TAG, Trace.method("SendUniCastUc error")
                    .msg("chatRoom record error, roomId: %d, receiver: %d",
                            cRoom.getId(),
                            uReceiver.getId()));
            return null;
        }

        if (!chatRooms.contains(cRoom)) {
            Log.e(TAG, Trace.method("SendUniCastUc error")
                    .msg("chatRoom record error, chatRoom size; %d, roomId: %d, receiver: %d",
                            chatRooms.size(),
                            cRoom.getId(),
                            uReceiver.getId()));
            return null;
        }

        Message msg = new Message(cRoom, Signal.unicast(uReceiver, uc.content));
        assignMessage(msg, uc.uid.longValue(), uc.requestId, uc.timestamp.longValue(), uc.extraMap);
        Log.i(TAG, Trace.method("handleUnicastMessage")
                .msg("Receive SendUniCastUc: %s", uc.requestId)
        );
        return msg;
    }

    /**
     * Unlike unicast, a broadcast is not checked against chatRooms, so it is returned for any room
     * id it names.
     */
    private Message handleBroadcastMessage(byte[] data) {
        Receiver receiver = new Receiver(data);
        receiver.parseHeader();

        if (receiver.getUri().intValue() != 271565) {
            return null;
        }

        ChatRoomProto.PCS_SendBroadcastBc bc = new ChatRoomProto.PCS_SendBroadcastBc();
        receiver.unmarshallWrap(bc);

        Message msg = new Message(new ChatRoom(bc.roomId.longValue()), Signal.broadcast(bc.content));
        assignMessage(msg, bc.uid.longValue(), bc.requestId, bc.timestamp.longValue(), bc.extraMap);
        Log.i(TAG, Trace.method("handleBroadcastMessage")
                .msg("Receive SendBroadcastBc: %s", msg.getUuid()));
        return msg;
    }

    /**
     * Copies the sender, id and server timestamp into the message. The reserved "hmr_extra_key"
     * entry becomes the app extra and is removed from the map. Example: {hmr_extra_key: "x", a:
     * "1"} gives app extra "x" and kv extra {a: "1"}, while {hmr_extra_key: "x"} alone leaves kv
     * extra unset. The map passed in is changed in place.
     */
    private void assignMessage(Message message, long sender, String requestId, long timestamp, Map<String, String> extraMap) {
        message.setSender(new User(sender));

        if (TextUtils.isEmpty(requestId)) {
            message.setUuid(UUID.randomUUID().toString());
        } else {
            message.setUuid(requestId);
        }

        message.setTimestamp(timestamp);
        message.setAppExtra(extraMap.get("hmr_extra_key"));
        extraMap.remove("hmr_extra_key");

        if (extraMap.size() > 0) {
            message.setKvExtra(extraMap);
        }
    }

    private void handleUserInfoChanged(byte[] data) {
        Receiver receiver = new Receiver(data);
        receiver.parseHeader();

        if (receiver.getUri().intValue() != 272333) {
            return;
        }

        final ChatRoomProto.PCS_UserInfoChangeBc bc = new ChatRoomProto.PCS_UserInfoChangeBc();
        receiver.unmarshallWrap(bc);

        final ChatRoom chatRoom = new ChatRoom(bc.roomid.longValue());
        final User user = new User(bc.uid.longValue());
        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                // The op check sits inside the listener loop, so an unknown op logs one warning
                // per registered listener.
                for (MemberListener listener : memberListeners) {
                    if (bc.op.intValue() == ChatRoomProto.PCS_UserInfoChangeBc.OpType.SET.getType()) {
                        listener.onUserInfoSet(chatRoom, user, bc.infos);
                    } else if (bc.op.intValue() == ChatRoomProto.PCS_UserInfoChangeBc.OpType.DEL.getType()) {
                        listener.onUserInfoDeleted(chatRoom, user, bc.infos);
                    } else if (bc.op.intValue() == ChatRoomProto.PCS_UserInfoChangeBc.OpType.UPDATE.getType()) {
                        listener.onUserInfoAddedOrUpdated(chatRoom, user, bc.infos);
                    } else {
                        Log.w(TAG, Trace.method("handleUserInfoChanged")
                                .info("chatRoom", chatRoom.getId())
                                .msg("opType[%s] is not parse", bc.op.intValue()));
                    }
                }
            }
        });
    }

    private void handleChatRoomPropChanged(byte[] data) {
        Receiver receiver = new Receiver(data);
        receiver.parseHeader();

        if (receiver.getUri().intValue() != 273101) {
            return;
        }

        final ChatRoomProto.PCS_NotifyRoomInfoChange bc = new ChatRoomProto.PCS_NotifyRoomInfoChange();
        receiver.unmarshallWrap(bc);

        final ChatRoom chatRoom = new ChatRoom(bc.roomId.longValue());
        final User user = new User(bc.uid.longValue());
        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                for (ChatRoomListener listener : listeners) {
                    // The room op type is compared with the UPDATE value of the user-info op enum,
                    // and that is the only op that reaches listeners.
                    if (bc.opType.intValue() == ChatRoomProto.PCS_UserInfoChangeBc.OpType.UPDATE.getType()) {
                        listener.onRoomInfoAddedOrUpdated(chatRoom, user, bc.infos);
                    } else {
                        Log.w(TAG, Trace.method("handleChatRoomPropChanged")
                                .info("chatRoom", chatRoom.getId())
                                .info("operator", bc.uid.longValue())
                                .msg("opType[%s] is not parse", bc.opType.intValue()));
                    }
                }
            }
        });
    }

    private void handleChatMutation(byte[] data) {
        Receiver receiver = new Receiver(data);
        receiver.parseHeader();

        if (receiver.getUri().intValue() != 272077) {
            return;
        }

        final ChatRoomProto.PCS_DisableUserTextBc bc = new ChatRoomProto.PCS_DisableUserTextBc();
        receiver.unmarshallWrap(bc);

        final ChatRoom chatRoom = new ChatRoom(bc.roomid.longValue());
        final User operator = new User(bc.opUid.longValue());
        // All target uids go into one set, so listeners get a single muted or unmuted callback per
        // push.
        final Set<User> users = new HashSet<>();
        for (Uint64 uid : bc.tuids) {
            users.add(new User(uid.longValue()));
        }

        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                for (MemberListener listener : memberListeners) {
                    if (bc.disable) {
                        Log.i(TAG, Trace.method("onReceiveMessage").msg("onMemberMuted, size = " + users.size()));
                        listener.onMemberMuted(chatRoom, operator, users, bc.reason);
                    } else {
                        Log.i(TAG, Trace.method("onReceiveMessage").msg("onMemberUnmuted, size = " + users.size()));
                        listener.onMemberUnmuted(chatRoom, operator, users, bc.reason);
                    }
                }
            }
        });
    }

    /**
     * Relays member join and leave pushes. Before notifying, it adds every pushed user to each
     * pending fetchMembers request for that room, which is how fetchMembers learns about changes
     * that happened while its page was in flight.
     */
    private void handleMembersChanged(byte[] data) {
        Receiver receiver = new Receiver(data);
        receiver.parseHeader();

        if (receiver.getUri().intValue() != 3423949) {
            return;
        }

        ChatRoomProto.PCS_ChatRoomUserBc bc = new ChatRoomProto.PCS_ChatRoomUserBc();
        receiver.unmarshallWrap(bc);

        Log.i(TAG, Trace.method("handleMembersChanged")
                .info("roomId", bc.roomId.longValue())
                .info("joinUsers", bc.joinUsers)
                .info("leaveUsers", bc.leaveUsers));
        ChatRoom chatRoom = new ChatRoom(bc.roomId.longValue());

        List<User> joinUsers = new ArrayList<>();
        List<User> leaveUsers = new ArrayList<>();

        if (bc.joinUsers.size() > 0) {
            Map<String, Set<User>> joinUsersMap = fetchMembersConsistentJoinUsers.get(chatRoom);
            // Skipped when the room was not joined non-anonymously or when no fetch is pending.
            if (joinUsersMap != null && joinUsersMap.size() > 0) {
                for (Map.Entry<String, Set<User>> entry : joinUsersMap.entrySet()) {
                    for (Uint64 uid : bc.joinUsers) {
                        entry.getValue().add(new User(uid.longValue()));
                    }
                }
            }

            for (Uint64 uid : bc.joinUsers) {
                joinUsers.add(new User(uid.longValue()));
            }

            notifyUserJoined(chatRoom, joinUsers);
        }

        if (bc.leaveUsers.size() > 0) {
            Map<String, Set<User>> leaveUsersMap = fetchMembersConsistentLeaveUsers.get(chatRoom);
            if (leaveUsersMap != null && leaveUsersMap.size() > 0) {
                for (Map.Entry<String, Set<User>> entry : leaveUsersMap.entrySet()) {
                    for (Uint64 uid : bc.leaveUsers) {
                        entry.getValue().add(new User(uid.longValue()));
                    }
                }
            }

            for (Uint64 uid : bc.leaveUsers) {
                leaveUsers.add(new User(uid.longValue()));
            }

            notifyUserLeaved(chatRoom, leaveUsers);
        }
    }

    private void notifyUserJoined(@NonNull final ChatRoom chatRoom,
                                  @NonNull final List<User> joinUsers) {
        // Empty lists produce no callback; handleMembersChanged only calls this when the push
        // listed users.
        if (joinUsers.size() < 1) {
            return;
        }

        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, Trace.method("onReceiveMessage").msg("member join, size = " + joinUsers.size()));
                for (MemberListener listener : memberListeners) {
                    listener.onMemberJoined(chatRoom, joinUsers);
                }
            }
        });
    }

    private void notifyUserLeaved(@NonNull final ChatRoom chatRoom,
                                  @NonNull final List<User> leaveUsers) {
        if (leaveUsers.size() < 1) {
            return;
        }

        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, Trace.method("onReceiveMessage").msg("member leave, size = " + leaveUsers.size()));
                for (MemberListener listener : memberListeners) {
                    // Each listener gets both the older leave callback, with code 0 and a reason
                    // text, and the newer one.
                    listener.onMemberLeaved(chatRoom, leaveUsers, 0, "离开");
                    listener.onChatRoomMemberLeave(chatRoom, leaveUsers);
                }
            }
        });
    }

    /**
     * Reports the current user as the only member leaving, with code 1 and a disconnect reason
     * text, and also calls the offline callback. Nothing here sends an RPC or changes the room
     * sets.
     */
    private void notifyUserOffline(@NonNull final ChatRoom chatRoom) {
        final List<User> users = new ArrayList<>();
        users.add(HMR.getMe());

        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, Trace.method("notifyUserOffline")
                        .info("chatRoom", chatRoom.getId())
                        .info("user", HMR.getMe().getId()));
                for (MemberListener listener : memberListeners) {
                    listener.onMemberLeaved(chatRoom, users, 1, "断开连接");
                    listener.onChatRoomMemberOffline(chatRoom);
                }
            }
        });
    }

    private void handleChatRoomDeleted(byte[] data) {
        Receiver receiver = new Receiver(data);
        receiver.parseHeader();

        if (receiver.getUri().intValue() != 270285) {
            return;
        }

        final ChatRoomProto.PCS_DismissChatRoomBc bc = new ChatRoomProto.PCS_DismissChatRoomBc();
        receiver.unmarshallWrap(bc);
        // Listeners are only notified; the dismissed room is not removed from the local sets here.
        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, Trace.method("handleChatRoomDeleted")
                        .msg("onChatRoomDismissed, roomid: %s, uid:%s", bc.roomid.longValue(), bc.uid.longValue()));
                for (ChatRoomListener listener : listeners) {
                    listener.onChatRoomDismissed(new ChatRoom(bc.roomid.longValue()), new User(bc.uid.longValue()));
                }
            }
        });
    }

    /**
     * Filters a kick push down to the users it applies to on this client instance. A uid is kept
     * when the push has no instance id for it or when that id matches the local channel instance.
     * If the current user is among those kept, the room is cleaned up locally without a leave RPC.
     */
    private void handleMemberKicked(byte[] data) {
        Receiver receiver = new Receiver(data);
        receiver.parseHeader();

        if (receiver.getUri().intValue() != 271053) {
            return;
        }

        final ChatRoomProto.PCS_KickOffUserBc bc = new ChatRoomProto.PCS_KickOffUserBc();
        receiver.unmarshallWrap(bc);

        long localInstanceId = ServiceProvider.get(Channel.class).getInstanceId();
        Log.i(TAG, Trace.method("handleMemberKicked")
                .info("roomId", bc.topsid.longValue())
                .info("admin", bc.admin)
                .info("tuids", bc.tuids)
                .info("uid2instanceids", bc.uid2InstanceIdMap)
                .info("localInstId", localInstanceId)
                .info("type", bc.type)
                .info("reason", bc.mReason));

        final ArrayList<User> tuids = new ArrayList<>();
        for (Uint64 uid : bc.tuids) {
            Uint64 instId = bc.uid2InstanceIdMap.get(uid);
            if (null == instId || instId.longValue() == localInstanceId) {
                // 当前的instanceId 要与本地的instanceId相等，这样才不是冒领的
                tuids.add(new User(uid.longValue()));
            } else {
                Log.i(TAG, Trace.method("handleMemberKicked")
                        .msg("notify instId is not equals local instId")
                        .info("currentUser", HMR.getMe().getId())
                        .info("notifyUser", uid.longValue())
                        .info("notifyInstId", instId.longValue())
                        .info("localInstId", localInstanceId));
            }
        }

        // 若只有别人的kick通知，直接丢弃即可
        if (tuids.size() < 1) {
            return;
        }

        final ChatRoom chatRoom = new ChatRoom(bc.topsid.longValue());
        final User admin = new User(bc.admin.longValue());

        // Matching against HMR.getMe() relies on User equality by id.
        if (tuids.contains(HMR.getMe())) {
            handleLeaveChatRoom(chatRoom);
        }

        // Listeners get both kick overloads: one with a KickOff built from the reason and type,
        // and one with the bare reason string.
        final KickOff kickOff = new KickOff(bc.mReason, KickOffEnum.getByType(bc.type.intValue()));
        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                for (MemberListener listener : memberListeners) {
                    listener.onMemberKicked(chatRoom, admin, tuids, kickOff);
                    listener.onMemberKicked(chatRoom, admin, tuids, bc.mReason);
                }
            }
        });
    }

    private void handleMemberRoleChanged(byte[] data) {
        Receiver receiver = new Receiver(data);
        receiver.parseHeader();

        if (receiver.getUri().intValue() != 270797) {
            return;
        }

        final ChatRoomProto.PCS_UpdateChatRoomRolerBc bc = new ChatRoomProto.PCS_UpdateChatRoomRolerBc();
        receiver.unmarshallWrap(bc);

        // The op value is used as an index into the enum's values, and only ADD and REMOVE lead to
        // a callback.
        if (ChatRoomProto.ChatRoomOpEnum.values()[bc.op.intValue()] != ChatRoomProto.ChatRoomOpEnum.ADD &&
                ChatRoomProto.ChatRoomOpEnum.values()[bc.op.intValue()] != ChatRoomProto.ChatRoomOpEnum.REMOVE) {
            return;
        }

        final ChatRoom chatRoom = new ChatRoom(bc.roomid.longValue());
        final User user = new User(bc.uid.longValue());
        final User admin = new User(bc.admin.longValue());
        final boolean isAdd = (ChatRoomProto.ChatRoomOpEnum.values()[bc.op.intValue()] == ChatRoomProto.ChatRoomOpEnum.ADD);

        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                for (MemberListener listener : memberListeners) {
                    if (isAdd) {
                        Log.i(TAG, Trace.method("onReceiveMessage").msg("onRoleAdded, uid = " + user.getId()));
                        listener.onRoleAdded(chatRoom, bc.roler, admin, user);
                    } else {
                        Log.i(TAG, Trace.method("onReceiveMessage").msg("onRoleRemoved, uid = " + user.getId()));
                        listener.onRoleRemoved(chatRoom, bc.roler, admin, user);
                    }
                }
            }
        });
    }

    /**
     * Turns the string-keyed basic info push into enum keys. The server key "Extention" becomes
     * AppExtra, and every other key must match a BasicInfoType name exactly. Otherwise valueOf
     * throws, the surrounding parseMessage catch logs it, and the whole push is dropped.
     */
    private void handleBasicInfoChanged(byte[] data) {
        Receiver receiver = new Receiver(data);
        receiver.parseHeader();

        if (receiver.getUri().intValue() != 270541) {
            return;
        }

        final ChatRoomProto.PCS_UpdateChatRoomInfoBc bc = new ChatRoomProto.PCS_UpdateChatRoomInfoBc();
        receiver.unmarshallWrap(bc);

        final ChatRoom chatRoom = new ChatRoom(bc.roomid.longValue());

        final Map<ChatRoomInfo.BasicInfoType, String> basicInfo = new HashMap<>();
        for (Map.Entry<String, String> entry : bc.props.entrySet()) {
            String key = entry.getKey();
            if ("Extention".equals(key)) {
                key = ChatRoomInfo.BasicInfoType.AppExtra.name();
            }

            basicInfo.put(ChatRoomInfo.BasicInfoType.valueOf(key), entry.getValue());
        }

        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                for (ChatRoomListener listener : listeners) {
                    Log.i(TAG, Trace.method("onReceiveMessage").msg("onBasicInfoChanged, roomid = " + chatRoom.getId()));
                    listener.onBasicInfoChanged(chatRoom, basicInfo);
                }
            }
        });
    }

    private void handleUserCountChanged(byte[] data) {
        Receiver receiver = new Receiver(data);
        receiver.parseHeader();

        if (receiver.getUri().intValue() != 3421389) {
            return;
        }

        final ChatRoomProto.PCS_PushChatRoomUserCountBC bc = new ChatRoomProto.PCS_PushChatRoomUserCountBC();
        receiver.unmarshallWrap(bc);

        final ChatRoom chatRoom = new ChatRoom(bc.topsid.longValue());
        // The total arrives unsigned and is narrowed with intValue before being passed to
        // listeners.
        final int count = bc.totalCount.intValue();
        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, Trace.method("handleUserCountChanged").msg("userCountChanged, count = " + count));
                for (MemberListener listener : memberListeners) {
                    listener.onMemberCountChanged(chatRoom, count);
                }
            }
        });
    }
    //</editor-fold desc="Receive Message">

    //<editor-fold desc="chatRooms management">
    private void addChatRoom(ChatRoom chatRoom) {
        chatRooms.add(chatRoom);
    }

    private void removeChatRoom(ChatRoom chatRoom) {
        chatRooms.remove(chatRoom);
    }

    /**
     * 当离开群组的时候执行该操作;
     * 1. 取消相关 bc的接收
     * 2. 关闭private share source
     */
    private void clearChatRoomData(ChatRoom chatRoom) {
        // Undoes handleJoinChatRoom: it builds sources with the same topic, region, fetch strategy
        // and 20 * 1000 value as were used when adding them, then asks MQService to remove them.
        _unsubscribeChatRoomBC(chatRoom);
        HMR.<MQService>getService(MQService.class).removeSource(new Source(new Source.Private(getPrivatedTopic(), MQService.FetchStrategy.IgnoreBefore, 20 * 1000)));
        String topic = this.getSharedTopic(String.valueOf(chatRoom.getId()));
        HMR.<MQService>getService(MQService.class).removeSource(new Source(new Source.Shared(chatRoom.getId(), topic, getRegion(), MQService.FetchStrategy.IgnoreBefore, 20 * 1000)));
    }

    /**
     * 1. 分享source数据整合创建source并加入到MQService.
     * 2. 私人source数据整合创建source并加入到MQService.
     */
    private void handleJoinChatRoom(ChatRoom chatRoom) {
        String topic = this.getSharedTopic(String.valueOf(chatRoom.getId()));
        Source.Shared mode = new Source.Shared(chatRoom.getId(), topic, getRegion(), MQService.FetchStrategy.IgnoreBefore, 20 * 1000);
        // Both sources enable integrity checking; parseMessage calls checkIntegrity on the source
        // a message came from.
        mode.setCheckIntegrity(true);
        HMR.<MQService>getService(MQService.class).addSource(new Source(mode));
        Source.Private privateMode = new Source.Private(getPrivatedTopic(), MQService.FetchStrategy.IgnoreBefore, 20 * 1000);
        privateMode.setCheckIntegrity(true);
        HMR.<MQService>getService(MQService.class).addSource(new Source(privateMode));
    }

    /**
     * 如果是匿名登录，退出的时候直接清理本地数据即可。
     */
    private void leaveChatRoom(final ChatRoom chatRoom, final boolean offlineMode, final RichCompletion completion) {
        // Anonymous rooms were never joined on the server, so leaving only drops the broadcast
        // subscription and the local room record.
        if (HMR.getMe() != null && HMR.getMe().isAnonymous()) {
            _unsubscribeChatRoomBC(chatRoom);
            removeChatRoom(chatRoom);
            CompletionUtils.dispatchSuccess(completion);
        } else {
            if (offlineMode) {
                handleLeaveChatRoom(chatRoom);
            }

            ServiceProvider.get(Channel.class).run(new RPCLeaveChatRoom((int) chatRoom.getId(), new RichCompletion().onSuccess(new OnSuccess() {
                        @Override
                        public void onSuccess() {
                            Log.i(TAG, Trace.method("leave chatRoom Done").info("id: ", chatRoom.getId()));
                            if (!offlineMode) {
                                handleLeaveChatRoom(chatRoom);
                            }
                            CompletionUtils.dispatchSuccess(completion);
                        }
                    }).onFailure(new OnFailure() {
                        @Override
                        public void onFailure(Error err) {
                            Log.i(TAG, Trace.method("leaveChannel fail").info("id: ", chatRoom.getId()));
                            CompletionUtils.dispatchFailure(completion, err);
                        }
                    }))
            );
        }
    }

    /**
     * Removes every trace of a room in one step: the consistency maps, the broadcast groups, the
     * MQ sources, and all three room sets (the ping set may stop the keep-alive timer). It finally
     * resets the shared gap and interval, which apply to all rooms.
     */
    private void handleLeaveChatRoom(ChatRoom chatRoom) {
        fetchMembersConsistentJoinUsers.remove(chatRoom);
        fetchMembersConsistentLeaveUsers.remove(chatRoom);
        clearChatRoomData(chatRoom);
        removeChatRoom(chatRoom);
        removePingChatRoom(chatRoom);
        removeLocalChatRoom(chatRoom);
        resetDuration();
    }

    /**
     * The subscription is reported through the caller's completion, unlike unsubscribe, whose
     * result is only logged.
     */
    private void _subscribeChatRoomBC(ChatRoom chatRoom, @NonNull final RichCompletion completion) {
        final long roomId = chatRoom.getId();

        List<Pair<Long, Long>> groups = new ArrayList<>();
        groups.add(new Pair<>(textChatBCGrpType, roomId));
        groups.add(new Pair<>(authBCGrpType, roomId));
        groups.add(new Pair<>(onlineBCGrpType, roomId));

        HMR.<Channel>getService(Channel.class).subscribeDigitGroups(groups,
                new RichCompletion().onSuccess(new OnSuccess() {
                    @Override
                    public void onSuccess() {
                        Log.i(TAG, Trace.method("subscribeBroadcast success").msg("roomId:%d", roomId));
                        CompletionUtils.dispatchSuccess(completion);
                    }
                }).onFailure(new OnFailure() {
                    @Override
                    public void onFailure(Error error) {
                        Log.e(TAG, Trace.method("subscribeBroadcast failed").msg("roomId:%d", roomId));
                        CompletionUtils.dispatchFailure(completion, error);
                    }
                }));
    }

    /**
     * Runs without waiting for a result, so cleanup continues even if the server rejects the
     * unsubscribe.
     */
    private void _unsubscribeChatRoomBC(ChatRoom chatRoom) {
        final long roomId = chatRoom.getId();

        List<Pair<Long, Long>> groups = new ArrayList<>();
        groups.add(new Pair<>(textChatBCGrpType, roomId));
        groups.add(new Pair<>(authBCGrpType, roomId));
        groups.add(new Pair<>(onlineBCGrpType, roomId));

        HMR.<Channel>getService(Channel.class).unSubscribeDigitGroups(groups,
                new RichCompletion().onSuccess(new OnSuccess() {
                    @Override
                    public void onSuccess() {
                        Log.i(TAG, Trace.method("unSubscribeBroadcast success").msg("roomId:%d", roomId));
                    }
                }).onFailure(new OnFailure() {
                    @Override
                    public void onFailure(Error error) {
                        Log.e(TAG, Trace.method("unSubscribeBroadcast failed").msg("roomId:%d", roomId));
                    }
                }));
    }

    private void addPingChatRoom(ChatRoom chatRoom) {
        pingChatRooms.add(chatRoom);
        // setupKeepAliveTimer returns early if a timer already exists, so only the first pinged
        // room starts one.
        if (pingChatRooms.size() > 0) {
            setupKeepAliveTimer();
        }
    }

    private void removePingChatRoom(ChatRoom chatRoom) {
        pingChatRooms.remove(chatRoom);
        // The timer stops only when the last pinged room is removed.
        if (pingChatRooms.size() <= 0) {
            cancelKeepAliveTimer();
        }
    }

    private void addLocalChatRoom(ChatRoom chatRoom) {
        localChatRooms.add(chatRoom);
    }

    private void removeLocalChatRoom(ChatRoom chatRoom) {
        localChatRooms.remove(chatRoom);
    }

    private void setupKeepAliveTimer() {
        // Returns early while a timer exists, so a new interval set by updateDuration takes effect
        // only after the timer is cancelled and rebuilt.
        if (keepAliveTimer != null) {
            return;
        }
        Log.i(TAG, Trace.method("setupKeepAliveTimer").msg("setup KeepAlive Timer"));

        keepAliveTimerTask = new TimerTask() {
            @Override
            public void run() {
                chatRoomsKeepAlive();
            }
        };
        keepAliveTimer = new Timer();
        // First ping after 1000 ms, then one every keepAliveInterval seconds; the default 10 gives
        // a 10000 ms period.
        keepAliveTimer.schedule(keepAliveTimerTask, 1000, keepAliveInterval * 1000);
    }

    private void cancelKeepAliveTimer() {
        if (keepAliveTimer == null) {
            return;
        }
        Log.i(TAG, Trace.method("cancelKeepAliveTimer").msg("cancel KeepAlive Timer"));
        // A cancelled Timer cannot be scheduled again, so the field is cleared and the next setup
        // makes a new one.
        keepAliveTimer.cancel();
        keepAliveTimer.purge();
        keepAliveTimer = null;
    }

    /**
     * Runs on the Timer thread and sends one ping RPC per room in the snapshot of pingChatRooms;
     * results are only logged and never retried.
     */
    private void chatRoomsKeepAlive() {
        Log.i(TAG, Trace.method("chatRoomsKeepAlive").msg("ping, size: " + pingChatRooms.size()));
        for (ChatRoom chatRoom : pingChatRooms) {
            final int roomid = (int) chatRoom.getId();
            ServiceProvider.get(Channel.class).run(
                    new RPCPingChatRoom(roomid, null,
                            new RichCompletion(new HMR.Completion() {
                                @Override
                                public void onSuccess() {
                                    Log.i(TAG, Trace.method("chatRoomsKeepAlive").msg("pong: " + roomid));
                                }

                                @Override
                                public void onFailed(Error err) {
                                    Log.i(TAG, Trace.method("chatRoomsKeepAlive").msg("pong fail: " + roomid + ", error: " + err.toString()));
                                }
                            })
                    )
            );
        }
    }

    /**
     * Sets both the offline gap and the keep-alive interval from one duration in seconds. Example:
     * 45 gives a gap of 45000 ms and a 15 s interval. 0 restores the defaults.
     */
    private void updateDuration(int duration) {
        if (duration == 0) {
            resetDuration();
            return;
        }

        kRejoinConditionGap = duration * 1000;
        keepAliveInterval = duration / 3;
    }

    /**
     * Defaults: a 60000 ms offline gap and a 10 s keep-alive interval.
     */
    private void resetDuration() {
        kRejoinConditionGap = 60 * 1000;
        keepAliveInterval = 10;
    }

    /**
     * Prefixes a service name with the region, for example "cn_textchat" when no region is set.
     */
    public static String getServiceName(String serviceName) {
        return String.format(Locale.US, "%s_%s", getRegion(), serviceName);
    }

    public void onPreChannelConnected() {
        initTimeInterval();
        Log.i(TAG, Trace.method("onPreChannelConnected: " + mInitialTimeInterval));
    }

    /**
     * A timestamp is captured only while the stored value is 0 or below the reference, so repeated
     * status callbacks during a flaky reconnect keep the first value.
     */
    private void initTimeInterval() {
        // 如果是网络抖动，该方法被调用多次，应该以第一次为准
        if (mInitialTimeInterval < kReferenceValue) {
            Channel svc = ServiceProvider.get(Channel.class);
            mInitialTimeInterval = svc.getLastSyncServerTs();
        }
    }

    @Override
    public void onChannelConnected() {
        HMRContext.work.async(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, Trace.method("onChannelConnected"));
                isFirstNotifyDisconnected = true;
                shutdownOfflineCheckExecutor();
                leaveChatRoomIfNeed(false);
                resetInitialTimeInterval();
            }
        });
    }

    @Override
    public void onChannelDisconnected() {
        HMRContext.work.async(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, Trace.method("onChannelDisconnected"));
                // 引入shutdown延迟检测机制
                setupOfflineCheckExecutor();
            }
        });
    }

    @Override
    public void onStateChanged(ChannelStateService.ChannelState state) {

    }

    private boolean isFirstNotifyDisconnected = true; // 因为socket会出现多次断开，避免重复定时。
    /**
     * Starts a single-thread executor that runs leaveChatRoomIfNeed(true) at a fixed rate of one
     * tenth of the gap, never faster than once a second. Example: a 60000 ms gap gives a 6000 ms
     * period, and a 5000 ms gap gives 500, which is raised to 1000.
     */
    private void setupOfflineCheckExecutor() {

        if (chatRooms.size() < 1) {
            // 上层没有加入聊天室
            return;
        }

        if (!isFirstNotifyDisconnected) {
            // 不是第一次通知网络断开，则忽略掉
            return;
        }

        // The flag is cleared before the executor check, so a later disconnect does nothing until
        // onChannelConnected sets the flag again.
        isFirstNotifyDisconnected = false;
        if (offlineCheckExecutor != null) {
            // 重复尝试设置的
            return;
        }

        Log.i(TAG, Trace.method("setupOfflineCheckExecutor").msg("setup offlineCheck Executor"));
        // Captures a timestamp here too in case no status 3 arrived before the disconnect.
        initTimeInterval();
        long timePeriod = kRejoinConditionGap / 10;
        if (timePeriod < 1000) {
            timePeriod = 1000;
        }
        offlineCheckExecutor = new ScheduledThreadPoolExecutor(1);
        offlineCheckExecutor.scheduleAtFixedRate(
                new Runnable() {
                    @Override
                    public void run() {
                        leaveChatRoomIfNeed(true);
                    }
                },
                timePeriod,
                timePeriod,
                TimeUnit.MILLISECONDS
        );
    }

    private void shutdownOfflineCheckExecutor() {
        if (offlineCheckExecutor == null) {
            return;
        }
        Log.i(TAG, Trace.method("shutdownOfflineCheckExecutor").msg("cancel OfflineCheck Executor"));
        // shutdown lets a check already running finish but starts no new runs.
        offlineCheckExecutor.shutdown();
        offlineCheckExecutor = null;
    }

    /**
     * 如果断线时长已经达到阀值，则告知上层，主动离开聊天室。
     */
    private void leaveChatRoomIfNeed(boolean isLocal) {
        long now = HMR.<Channel>getService(Channel.class).getAlignmentServerTs();
        if (now < 1) {
            Log.w(TAG, "get alignment server ts: " + now);
            now = System.currentTimeMillis();
        }

        long diff = now - mInitialTimeInterval;
        Log.i(TAG, Trace.method("isChatRoomTimeOut").msg("diff:" + diff));
        boolean isTimeOut = (mInitialTimeInterval > kReferenceValue
                && diff >= kRejoinConditionGap);
        if (!isTimeOut) {
            Log.i(TAG, "leaveChatRoomIfNeed return");
            return;
        }

        // Stops the checker once a timeout is seen, so each disconnect reports offline at most
        // once.
        shutdownOfflineCheckExecutor();

        if (localChatRooms.size() > 0) {
            Log.i(TAG, "Leave all localChatRoom for offline");

            // The local set's monitor is held while each room is reported offline; the set is then
            // cleared, so the notice is not repeated.
            synchronized (localChatRooms) {
                for (ChatRoom chatRoom : localChatRooms) {
                    notifyUserOffline(chatRoom);
                }
            }

            localChatRooms.clear();
        }

        // The periodic checker passes true and only notifies. The reconnect path passes false and
        // also leaves each joined room in offline mode, removing it locally before the RPC.
        if (!isLocal) {
            // 非本地的定时检测才去执行这部分
            if (chatRooms.size() > 0) {
                Log.i(TAG, "Leave all chatroom for offline");

                synchronized (chatRooms) {
                    for (ChatRoom chatRoom : chatRooms) {
                        leaveChatRoom(chatRoom, true, null);
                    }
                }
            }
        }
    }

    private void resetInitialTimeInterval() {
        mInitialTimeInterval = 0;
    }


    //</editor-fold desc="chatRooms management">

    private final Set<MemberListener> memberListeners = new CopyOnWriteArraySet<>();
    private final Set<ChatRoomListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * All rooms joined from this client, anonymous or not. The unicast filter reads it, and
     * closeService and the reconnect timeout iterate it.
     */
    private final CopyOnWriteArraySet<ChatRoom> chatRooms = new CopyOnWriteArraySet<>();

    /**
     * Rooms whose join props asked for pings. Its first and last entries start and stop the
     * keep-alive timer.
     */
    private final CopyOnWriteArraySet<ChatRoom> pingChatRooms = new CopyOnWriteArraySet<>();
    /**
     * Non-anonymous joins only. On an offline timeout each room is reported to member listeners
     * and the set is cleared.
     */
    private final CopyOnWriteArraySet<ChatRoom> localChatRooms = new CopyOnWriteArraySet<>();

    private Timer keepAliveTimer = null;
    private TimerTask keepAliveTimerTask;
    /**
     * Seconds between pings. It is static, changed by updateDuration and resetDuration, and read
     * only when a timer is created.
     */
    private static int keepAliveInterval = 10; // 10s

    /**
     * Non-null only while a disconnect is being watched; setupOfflineCheckExecutor sets it and
     * shutdownOfflineCheckExecutor nulls it.
     */
    private ScheduledExecutorService offlineCheckExecutor;
}
