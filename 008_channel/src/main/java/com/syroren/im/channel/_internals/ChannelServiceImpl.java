/*
 * Runs the channel service by passing join, leave and P2C send requests to the native layer and
 * matching the asynchronous results that come back as notifications. Each request gets a fresh
 * RequestId. That id is recorded in a static map for return-code reporting and, when a completion
 * is given, is also the key for that completion. handleNotify routes notification types by their
 * hundreds digit. Request results look up and dispatch the stored completion, and incoming P2C
 * messages go out to the registered listeners. The maps and the listener set are static, so every
 * instance shares them.
 */
package com.syroren.im.channel._internals;

import androidx.annotation.NonNull;

import com.syroren.im.HMR;
import com.syroren.im._internals.bridge.helper.HummerDispatch;
import com.syroren.im._internals.bridge.helper.HummerNative;
import com.syroren.im._internals.bridge.helper.HummerNotification;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.utility.HMRCompletion;
import com.syroren.im._internals.utility.HMRContext;
import com.syroren.im._internals.utility.RequestIdBuilder;
import com.syroren.im.channel.ChannelService;
import com.syroren.im.channel._internals.helper.ChannelNative;
import com.syroren.im.channel._internals.helper.ChannelNotification;
import com.syroren.im.channel.model.ChannelId;
import com.syroren.im.channel.model.ChannelJoiningOptions;
import com.syroren.im.channel.model.ChannelType;
import com.syroren.im.channel.model.message.P2CMessageOptions;
import com.syroren.im.model.RequestId;
import com.syroren.im.model.message.BaseMessage;
import com.syroren.im.model.message.TextMessage;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

class ChannelServiceImpl extends ChannelService implements HummerNative.NotificationListener {

    private static final String TAG = "ChannelService";

    /**
     * Maps each numeric request id started here to its RequestId. An entry is removed when its
     * join, leave or send result is reported, and the removed entry supplies the time value for
     * that report.
     */
    private static final Map<Long, RequestId> mRequestIdMap = new ConcurrentHashMap<>();

    /**
     * Listeners for incoming P2C messages. Being a set, it keeps one copy of a listener added
     * twice, so that listener gets one callback per message.
     */
    private static final Set<ChannelEventListener> CHANNEL_EVENT_LISTENERS =
            new CopyOnWriteArraySet<>();

    /**
     * Pending completions keyed by RequestId. Only requests made with a non-null completion have
     * an entry, and the entry is removed when the matching result notification arrives.
     */
    private static final Map<RequestId, HMRCompletion> CHANNEL_COMPLETIONS =
            new ConcurrentHashMap<>();

    /**
     * Registers this instance with the native bridge so its handleNotify receives notifications.
     * Every constructed instance registers itself.
     */
    ChannelServiceImpl() {
        HummerNative.registerNotificationListener(this);
    }

    /**
     * Takes an id from the shared generator and records it under its numeric value, so the result
     * handler can find it from the number carried in the result.
     */
    private RequestId newRequestId() {
        RequestId requestId = new RequestId(RequestIdBuilder.generateRequestId());
        mRequestIdMap.put(requestId.getId(), requestId);
        return requestId;
    }

    @Override
    public void joinChannel(@NonNull ChannelId channelId, ChannelJoiningOptions option,
            HMR.Completion completion) {
        // The completion is stored before the native call so that a result arriving at once can
        // still find it. With a null completion only the request id is recorded.
        RequestId requestId = newRequestId();
        if (completion != null) {
            HMRCompletion hmrCompletion =
                    new HMRCompletion(requestId, completion);
            CHANNEL_COMPLETIONS.put(requestId, hmrCompletion);
        }
        // This overload always joins with ChannelType.Channel.
        ChannelNative.joinChannel(requestId.getId(), channelId, ChannelType.Channel, option);
    }

    @Override
    public void leaveChannel(@NonNull ChannelId channelId, HMR.Completion completion) {
        RequestId requestId = newRequestId();
        if (completion != null) {
            HMRCompletion hmrCompletion =
                    new HMRCompletion(requestId, completion);
            CHANNEL_COMPLETIONS.put(requestId, hmrCompletion);
        }
        // Like the two-argument join, this overload always uses ChannelType.Channel.
        ChannelNative.leaveChannel(requestId.getId(), channelId, ChannelType.Channel);
    }

    @Override
    public void joinChannel(@NonNull ChannelId channelId, @NonNull ChannelType channelType,
            ChannelJoiningOptions options, HMR.Completion completion) {
        RequestId requestId = newRequestId();
        if (completion != null) {
            HMRCompletion hmrCompletion =
                    new HMRCompletion(requestId, completion);
            CHANNEL_COMPLETIONS.put(requestId, hmrCompletion);
        }
        ChannelNative.joinChannel(requestId.getId(), channelId, channelType, options);
    }

    @Override
    public void leaveChannel(@NonNull ChannelId channelId, ChannelType channelType,
            HMR.Completion completion) {
        RequestId requestId = newRequestId();
        if (completion != null) {
            HMRCompletion hmrCompletion =
                    new HMRCompletion(requestId, completion);
            CHANNEL_COMPLETIONS.put(requestId, hmrCompletion);
        }
        ChannelNative.leaveChannel(requestId.getId(), channelId, channelType);
    }

    @Override
    public void sendP2CMessage(@NonNull ChannelId channelId, @NonNull BaseMessage baseMessage,
            P2CMessageOptions options, HMR.Completion completion) {
        RequestId requestId = newRequestId();
        if (completion != null) {
            HMRCompletion hmrCompletion =
                    new HMRCompletion(requestId, completion);
            CHANNEL_COMPLETIONS.put(requestId, hmrCompletion);
        }
        // handleBaseCallback matches the send result to this request by the numeric id it carries.
        ChannelNative.sendP2CMessage(requestId.getId(), channelId, baseMessage, options);
    }

    @Override
    public void addChannelEventListener(ChannelEventListener channelEventListener) {
        // A null listener is ignored, but the call is still reported through HMRContext.
        if (channelEventListener != null) {
            synchronized (CHANNEL_EVENT_LISTENERS) {
                CHANNEL_EVENT_LISTENERS.add(channelEventListener);
            }
        }
        HMRContext.reportReturnCode("HMRAddChannelEventListener", HMRContext.getCurrentTime());
    }

    @Override
    public void removeChannelEventListener(ChannelEventListener channelEventListener) {
        // A null listener is ignored. Removing a listener that was never added changes nothing,
        // and the call is reported either way.
        if (channelEventListener != null) {
            synchronized (CHANNEL_EVENT_LISTENERS) {
                CHANNEL_EVENT_LISTENERS.remove(channelEventListener);
            }
        }
        HMRContext.reportReturnCode("HMRRemoveChannelEventListener", HMRContext.getCurrentTime());
    }

    @Override
    public void handleNotify(int type, byte[] data) {
        try {
            // Integer division groups types by hundreds. Any type from 700 to 799 gives 7 and goes
            // to channel events, and 800 to 899 gives 8 and goes to request results. Every other
            // type, including negative ones, is ignored.
            int hundred = type / 100;
            switch (hundred) {
                case 7:
                    handleChannelEvent(type, data);
                    break;
                case 8:
                    handleChannelMember(type, data);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // An exception from decoding or dispatch is logged with the type and does not
            // propagate to the caller of handleNotify.
            Log.e(TAG, "handleNotify | type: " + type + ", err: " + e.getMessage());
        }
    }

    private void handleChannelEvent(int type, byte[] data) {
        // P2C message received
        if (type == ChannelNotification.NOTIFY_ON_P2C_MESSAGE_RECEIVED) {
            handleOnP2CMessageReceived(data);
        }
    }

    private void handleOnP2CMessageReceived(byte[] data) {
        ChannelNotification.NotifyOnP2CMessageReceived notify =
                new ChannelNotification.NotifyOnP2CMessageReceived();
        notify.unmarshall(data);
        ChannelNotification.OnP2CMessageReceived result = notify.get();
        // A notification without a message is logged and dropped before any listener runs.
        if (result.getBaseMessage() == null) {
            Log.e(TAG, "handleOnP2CMessageReceived | message is null");
            return;
        }

        // Listener calls are handed to HummerDispatch.runOutAction. Only TextMessage payloads
        // reach listeners, and other message kinds are skipped for every listener.
        HummerDispatch.runOutAction(new HummerDispatch.RunOutActionVisitor() {
            @Override
            public void visit() {
                synchronized (CHANNEL_EVENT_LISTENERS) {
                    for (ChannelEventListener channelEventListener : CHANNEL_EVENT_LISTENERS) {
                        if (result.getBaseMessage() instanceof TextMessage) {
                            channelEventListener.onP2CTextMessageReceived(result.getChannelId(),
                                    result.getUser(), (TextMessage) result.getBaseMessage());
                        }
                    }
                }
            }
        });
    }

    private void handleChannelMember(int type, byte[] data) {
        // join / leave / send P2C message results
        if (type == ChannelNotification.NOTIFY_ON_JOIN_CHANNEL) {
            // The three result types are handled the same way and differ only in the function name
            // used for reporting.
            handleOnJoinChannel(data);
        } else if (type == ChannelNotification.NOTIFY_ON_LEAVE_CHANNEL) {
            handleOnLeaveChannel(data);
        } else if (type == ChannelNotification.NOTIFY_ON_SEND_P2C_MESSAGE) {
            handelOnSendP2CMessage(data);
        }
    }

    private void handleOnJoinChannel(byte[] data) {
        handleBaseCallback(data, "HMRJoinChannel");
    }

    private void handleOnLeaveChannel(byte[] data) {
        handleBaseCallback(data, "HMRLeaveChannel");
    }

    private void handelOnSendP2CMessage(byte[] data) {
        handleBaseCallback(data, "HMRSendP2CMessage");
    }

    /**
     * Decodes the common result, removes the pending completion for its id, hands that completion
     * the code and description, then reports the code. The lookup key is a new RequestId built
     * from the numeric id, so it finds the stored completion only if RequestId equality rests on
     * that id. When no completion was registered, the removed value is null.
     */
    private void handleBaseCallback(byte[] data, String functionName) {
        HummerNotification.NotifyBaseCallback notifyBaseCallback =
                new HummerNotification.NotifyBaseCallback();
        notifyBaseCallback.unmarshall(data);
        HummerNotification.BaseCallback baseCallback = notifyBaseCallback.get();
        RequestId requestId = new RequestId(baseCallback.getRequestId());
        HMRCompletion hmrCompletion = CHANNEL_COMPLETIONS.remove(requestId);
        HummerDispatch.dispatchCompletion(hmrCompletion, baseCallback.getCode(),
                baseCallback.getDesc());
        reportReturnCode(functionName, baseCallback.getRequestId(), baseCallback.getCode());
    }

    /**
     * Removes the entry recorded by newRequestId and reports with its time value. A result whose
     * id was never recorded or was already reported produces no report.
     */
    private void reportReturnCode(String functionName, long requestId, int code) {
        RequestId request = mRequestIdMap.remove(requestId);
        if (request != null) {
            HMRContext.reportReturnCode(functionName, request.getCurrentTimeMillis(), code);
        }
    }
}
