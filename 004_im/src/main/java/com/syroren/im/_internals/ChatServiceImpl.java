/*
 * Turns outgoing Message objects into MessagePackets through registered SendingExtensions and
 * hands them to the native layer, then routes native notifications back to callers and listeners.
 * Each send stores an HMRCompletion under a fresh RequestId in a static concurrent map; a type 301
 * notification removes that entry and fires it. Types 302–306 are unmarshalled into a Message,
 * completed by the first extension that accepts it, and then delivered through
 * HummerDispatch.runOutAction to message listeners or state listeners. Those listeners are keyed
 * by target id or message uuid, or by a default key for global listeners. initService must run
 * first, or no notifications arrive.
 */
package com.syroren.im._internals;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syroren.im.ErrorEnum;
import com.syroren.im.HMR;
import com.syroren.im._internals.bridge.helper.HummerDispatch;
import com.syroren.im._internals.bridge.helper.HummerNative;
import com.syroren.im._internals.bridge.helper.HummerNotification;
import com.syroren.im._internals.bridge.marshall.Marshallable;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.utility.CompletionUtils;
import com.syroren.im._internals.utility.HMRCompletion;
import com.syroren.im._internals.utility.HMRContext;
import com.syroren.im._internals.utility.RequestIdBuilder;
import com.syroren.im._internals.utility.ServiceProvider;
import com.syroren.im.model.RequestId;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.id.Identifiable;
import com.syroren.im.model.id.User;
import com.syroren.im.service.ChatService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChatServiceImpl implements ChatService, ServiceProvider.Service, HummerNative.NotificationListener {
    private static final String TAG = "ChatServiceImpl";

    /**
     * ExtractUserId strips this prefix from the sender string of incoming messages, so "user_42"
     * yields user id 42.
     */
    public static final String CHAT_ROOM_SENDER_PREFIX = "user_";
    public static final String CHAT_ROOM_RECEIVER_PREFIX = "chatroom_";
    /**
     * This value begins with CHAT_ROOM_RECEIVER_PREFIX, so extracting with the shorter prefix from
     * "chatroom_/user_7" leaves "/user_7", which does not parse and gives 0.
     */
    public static final String CHAT_ROOM_USER_RECEIVER_PREFIX = "chatroom_/user_";
    public static final String MSG_TYPE_CHAT_ROOM_TEXT = "hmr_text/";
    public static final String MSG_TYPE_CHAT_ROOM_SIGNAL = "hmr_chatRoom_signal/";

    // region MessagePacket
    public static class MessagePacket {
        /**
         * Candidate values for the packet's msgType; the shown code passes msgType through to
         * extensions without checking it.
         */
        public static final int MSG_TYPE_TEXT = 10;
        public static final int MSG_TYPE_BROADCAST = 20;
        public static final int MSG_TYPE_UNICAST = 30;

        private long userId;
        private long roomId;
        private int msgType;
        private String data;
        private String extra;
        private Map<String, String> kvExtra;
        /**
         * Leaves the ids and type at 0 and data, extra and kvExtra null until the setters run.
         */
        public MessagePacket() {}

        /**
         * kvExtra is stored as the given map reference, so later changes to that map show through
         * the packet.
         */
        public MessagePacket(long userId, long roomId, int msgType, String data, String extra, Map<String, String> kvExtra) {
            this.userId = userId;
            this.roomId = roomId;
            this.data = data;
            this.msgType = msgType;
            this.extra = extra;
            this.kvExtra = kvExtra;
        }

        public long getUserId() {
            return userId;
        }

        public void setUserId(long userId) {
            this.userId = userId;
        }

        public long getRoomId() {
            return roomId;
        }

        public void setRoomId(long roomId) {
            this.roomId = roomId;
        }

        public int getMsgType() {
            return msgType;
        }

        public void setMsgType(int msgType) {
            this.msgType = msgType;
        }

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }

        public String getExtra() {
            return extra;
        }

        public void setExtra(String extra) {
            this.extra = extra;
        }

        public Map<String, String> getKvExtra() {
            return kvExtra;
        }

        public void setKvExtra(Map<String, String> kvExtra) {
            this.kvExtra = kvExtra;
        }
    }
    // endregion

    // region Sending Extension
    public interface SendingExtension {
        /**
         * Returns null to decline the message; makeSendMessage then tries the next extension.
         */
        MessagePacket makeMessagePacket(Message message);
        /**
         * Returns true once it has filled the message from the raw fields; false passes the
         * message to the next extension.
         */
        boolean parseMessage(Message message, int msgType, long userId, long roomId, String data);
    }

    /**
     * Extensions go into one static list shared by every instance, and registration order sets
     * precedence; registering the same extension twice makes it tried twice.
     */
    public static void registerSendingExtension(SendingExtension ext) {
        sendingExtensions.add(ext);
    }

    /**
     * The first non-null packet wins, so with extensions A then B, B is asked only when A returns
     * null; with no extensions registered the result is null and send fails as unsupported.
     */
    private static MessagePacket makeSendMessage(Message message) {
        for (SendingExtension ext : sendingExtensions) {
            MessagePacket packet = ext.makeMessagePacket(message);
            if (packet != null) {
                return packet;
            }
        }
        return null;
    }

    /**
     * Stops at the first extension that returns true; an empty list or no acceptance gives false,
     * which suppresses listener delivery in handleNotify.
     */
    private static boolean completionMessage(Message message, int msgType, long userId, long roomId, String data) {
        for (SendingExtension ext : sendingExtensions) {
            if (ext.parseMessage(message, msgType, userId, roomId, data)) {
                return true;
            }
        }
        return false;
    }
    // endregion

    // region Global & Identifiable Functions
    private String makeChatRoomUser(long uid) {
        return CHAT_ROOM_USER_RECEIVER_PREFIX + uid;
    }

    private String makeChatRoom(long roomId) {
        return CHAT_ROOM_RECEIVER_PREFIX + roomId;
    }

    /**
     * Used for the sender of incoming messages; a missing or unparsable sender becomes user 0.
     */
    private long ExtractUserId(String userId) {
        return extractUserPrefix(userId, CHAT_ROOM_SENDER_PREFIX);
    }

    private long ExtractChatRoomId(String userId) {
        return extractUserPrefix(userId, CHAT_ROOM_RECEIVER_PREFIX);
    }

    private long extractChatRoomUserId(String userId) {
        return extractUserPrefix(userId, CHAT_ROOM_USER_RECEIVER_PREFIX);
    }

    /**
     * Returns 0 for a null or empty string and for any remainder that is not a valid long, so 0
     * cannot tell "no id" from "bad id". Example: "user_15" with prefix "user_" gives "15" and
     * then 15.
     */
    private long extractUserPrefix(String userId, String prefix) {
        if (TextUtils.isEmpty(userId)) {
            return 0;
        }
        // replace drops every occurrence of the prefix, not just a leading one.
        String idStr = userId.replace(prefix, "");
        long id = 0;
        try {
            id = Long.valueOf(idStr);
        } catch (NumberFormatException e) {}
        return id;
    }
    // endregion

    // region Notify
    private class NotifyBase extends Marshallable {
        /**
         * Stays null until unmarshall runs; handleNotify casts it to the concrete notification
         * type.
         */
        Object notification;

        public Object get() {
            return notification;
        }
    }

    private class NotifyOnMessage extends NotifyBase {
            @Override
            public void unmarshall(byte[] buf) {
                super.unmarshall(buf);
                // Each pop consumes the next field from the buffer in wire order, so reordering or
                // removing any read, including the discarded ones below, shifts every later field.
                int stateType = popInt();
                int stateCode = popInt();
                String stateDesc = popString16UTF8();
                String uuid = popString16UTF8();
                long timestamp = popInt64();
                String sender = popString16UTF8();
                popString16UTF8();
                String contentData = popString32("utf-8");
                popString16();
                String extra = popString16UTF8();
                Map<String, String> kv = popMap(String.class, String.class);
                int msgType = popInt();
                long userId = popInt64();
                // roomId is read with popInt2Long while userId uses popInt64; each read width must
                // match the layout the native side writes.
                long roomId = popInt2Long();

                // Only state, sender, uuid, timestamp and extras are set here; content, msgType,
                // userId and roomId travel in the notification so an extension can apply them
                // through parseMessage.
                Message message = new Message();
                message.setState(Message.buildSate(stateType, stateCode, stateDesc));
                message.setSender(new User(ExtractUserId(sender)));
                message.setUuid(uuid);
                message.setTimestamp(timestamp);
                message.setAppExtra(extra);
                message.setKvExtra(kv);
                notification = new HummerNotification.OnMessage(
                        message,
                        msgType,
                        userId,
                        roomId,
                        contentData
                );
        }
    }

    private class NotifyOnSendMessage extends NotifyBase {
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            // Only the request id, code and description are used; the rest of the record is
            // consumed so the buffer is fully read.
            long requestId = popInt64();
            int code = popInt();
            String desc = popString16UTF8();

            // the remaining message fields are read but not used
            popInt();
            popInt();
            popString16UTF8();
            popString16UTF8();
            popInt64();
            popString16UTF8();
            popString16UTF8();
            popString32("utf-8");
            popString16();
            popString16();

            // The send result carries an empty Message, since the message fields above are
            // discarded.
            Message message = new Message();
            notification = new HummerNotification.OnSendMessage(
                    requestId,
                    code,
                    desc,
                    message
            );
        }
    }

    @Override
    public void handleNotify(int type, byte[] data) {
        Log.i(TAG, "handleNotify | type: " + type);
        try {
            if (type == 301) {
                NotifyBase base = new NotifyOnSendMessage();
                base.unmarshall(data);
                HummerNotification.OnSendMessage notify = (HummerNotification.OnSendMessage) base.get();
                RequestId requestId = new RequestId(notify.getRequestId());
                // remove makes a completion fire at most once; completion is null when no pending
                // entry matches the id, for example a repeated 301 for the same request.
                HMRCompletion completion = mSendMessageCompletions.remove(requestId);
                HummerDispatch.dispatchCompletion(
                        completion,
                        notify.getCode(),
                        notify.getDesc()
                );
            } else if (type >= 302 && type <= 306) {
                // 302..305: sending/receiving message events, 306: message state update
                NotifyBase base = new NotifyOnMessage();
                base.unmarshall(data);
                HummerNotification.OnMessage notify = (HummerNotification.OnMessage) base.get();
                // If no extension accepts the message, the event is logged and no listener is
                // told.
                boolean result = completionMessage(notify.getMessage(), notify.getMsgType(), notify.getUserId(), notify.getRoomId(), notify.getData());
                if (result) {
                    Message message = notify.getMessage();
                    // Listener callbacks run inside runOutAction rather than directly on the
                    // notification call.
                    HummerDispatch.runOutAction(new HummerDispatch.RunOutActionVisitor() {
                        @Override
                        public void visit() {
                            if (type == 306) {
                                // For 306, listeners registered for this message's uuid are called
                                // first, then global state listeners. Iterating clones lets a
                                // callback add or remove listeners on the same thread, since the
                                // lock is reentrant, without a ConcurrentModificationException.
                                synchronized (mStateListeners) {
                                    HashSet<StateListener> listeners = mStateListeners.get(message.getUuid());

                                    if (listeners != null) {
                                        HashSet<StateListener> hashLis = (HashSet<StateListener>) listeners.clone();
                                        for (StateListener l : hashLis) {
                                            l.onUpdateMessageState(message, message.getState());
                                        }
                                    }

                                    HashSet<StateListener> fullListeners = mStateListeners.get(DEFAULT_STATE_LISTENER_KEY);
                                    if (fullListeners != null) {
                                        HashSet<StateListener> hashFullLis = (HashSet<StateListener>) fullListeners.clone();
                                        for (StateListener l : hashFullLis) {
                                            l.onUpdateMessageState(message, message.getState());
                                        }
                                    }
                                }
                            } else {
                                synchronized (mMessageListeners) {
                                    // The key mirrors addMessageListener: a target with id 42
                                    // becomes "42". A message without a target uses "", which
                                    // matches no key built from a target.
                                    String key = String.valueOf(message.getTarget() == null ? "" : message.getTarget().getId());
                                    HashSet<MessageListener> listeners = mMessageListeners.get(key);

                                    HashSet<MessageListener> hashLis;
                                    if (listeners == null) {
                                        hashLis = new HashSet<>();
                                    } else {
                                        hashLis = (HashSet<MessageListener>) listeners.clone();
                                    }

                                    HashSet<MessageListener> fullListeners = mMessageListeners.get(DEFAULT_MESSAGE_LISTENER_KEY);
                                    if (fullListeners != null) {
                                        // Merging into one set means a listener registered both
                                        // for this target and globally is called once per event,
                                        // not twice.
                                        hashLis.addAll((HashSet<MessageListener>) fullListeners.clone());
                                    }

                                    // Type 306 never reaches this branch, so each of 302–305 maps
                                    // to exactly one callback.
                                    for (MessageListener listener : hashLis) {
                                        if (type == 302) {
                                            listener.beforeSendingMessage(notify.getMessage());
                                        } else if (type == 303) {
                                            listener.afterSendingMessage(notify.getMessage());
                                        } else if (type == 304) {
                                            listener.beforeReceivingMessage(notify.getMessage());
                                        } else if (type == 305) {
                                            listener.afterReceivingMessage(notify.getMessage());
                                        }
                                    }
                                }
                            }
                        }
                    });
                } else {
                    Log.e(TAG, "handleNotify | completionMessage failed!");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "handleNotify | type: " + type + ", err: " + e.getMessage());
        }
    }
    // endregion

    // region Service
    @Override
    public void initService() {
        // Without this registration handleNotify is never called, so send completions and
        // listeners never fire.
        HummerNative.registerNotificationListener(this);
    }
    // endregion

    // region Main
    @Override
    public void send(@NonNull Message message, @Nullable HMR.Completion completion) {
        // Captured before validation so the reported duration covers the whole send up to its
        // completion.
        final long now = HMRContext.getCurrentTime();
        // The id links the later native 301 reply back to this call's completion.
        RequestId requestId = new RequestId(RequestIdBuilder.generateRequestId());
        HMRCompletion hmrCompletion = new HMRCompletion(
                requestId,
                completion
        );

        // A null message fails through the unwrapped completion, so no HMRSendMessage return code
        // is reported for it.
        if (message == null) {
            CompletionUtils.dispatchFailure(
                    hmrCompletion,
                    new com.syroren.im.Error(ErrorEnum.INVALID_PARAMETER, "message cannot be null")
            );
            return;
        }

        // Reports the return code with the start time, then forwards to the caller's completion,
        // which may be null.
        HMR.Completion completionWrap = new HMR.Completion() {
            @Override
            public void onSuccess() {
                HMRContext.reportReturnCode("HMRSendMessage", now);
                if (completion != null) {
                    completion.onSuccess();
                }
            }

            @Override
            public void onFailed(com.syroren.im.Error error) {
                HMRContext.reportReturnCode("HMRSendMessage", now, error);
                if (completion != null) {
                    completion.onFailed(error);
                }
            }
        };
        hmrCompletion = new HMRCompletion(
                requestId,
                completionWrap
        );

        MessagePacket packet = makeSendMessage(message);
        // No extension could build a packet; the call fails at once and nothing is stored in the
        // pending map.
        if (packet == null) {
            CompletionUtils.dispatchFailure(hmrCompletion,
                    new com.syroren.im.Error(ErrorEnum.INVALID_PARAMETER, "Unsupported Message"));
            return;
        }

        // Stored before the native call so a 301 reply that arrives quickly still finds its entry;
        // only the 301 handler removes it.
        mSendMessageCompletions.put(requestId, hmrCompletion);
        HummerNative.sendMessage(requestId.getId(), packet);
    }

    @Override
    public void addMessageListener(@Nullable Identifiable target, @NonNull MessageListener listener) {
        // A null listener is skipped, but the return code is still reported. A null target
        // registers under the default key, which receives every message event.
        if (listener != null) {
            synchronized (mMessageListeners) {
                String lisKey = DEFAULT_MESSAGE_LISTENER_KEY;
                if (target != null) {
                    // This key format must match the one handleNotify builds from the message
                    // target.
                    lisKey = String.valueOf(target.getId());
                }
                HashSet<MessageListener> listeners = mMessageListeners.get(lisKey);
                if (listeners == null) {
                    listeners = new HashSet<>();
                    mMessageListeners.put(lisKey, listeners);
                }
                // The set makes adding the same listener twice for one key a no-op.
                listeners.add(listener);
            }
        }

        HMRContext.reportReturnCode("HMRAddMessageListener", HMRContext.getCurrentTime());
    }

    @Override
    public void removeMessageListener(@Nullable Identifiable target, @NonNull MessageListener listener) {
        if (listener != null) {
            synchronized (mMessageListeners) {
                String lisKey = DEFAULT_MESSAGE_LISTENER_KEY;
                if (target != null) {
                    lisKey = String.valueOf(target.getId());
                }
                HashSet<MessageListener> listeners = mMessageListeners.get(lisKey);
                if (listeners != null) {
                    // Emptied sets remain in the map, so a key's entry persists after its last
                    // listener is removed.
                    listeners.remove(listener);
                }
            }
        }

        HMRContext.reportReturnCode("HMRRemoveMessageListener", HMRContext.getCurrentTime());
    }

    @Override
    public void addStateListener(@Nullable Message message, @NonNull StateListener listener) {
        // A null message registers a global listener for state updates of every message; otherwise
        // the listener is keyed by that message's uuid.
        if (listener != null) {
            synchronized (mStateListeners) {
                String lisKey = DEFAULT_STATE_LISTENER_KEY;
                if (message != null) {
                    lisKey = message.getUuid();
                }
                HashSet<StateListener> listeners = mStateListeners.get(lisKey);
                if (listeners == null) {
                    listeners = new HashSet<>();
                    mStateListeners.put(lisKey, listeners);
                }
                listeners.add(listener);
            }
        }

        HMRContext.reportReturnCode("HMRAddMessageStateListener", HMRContext.getCurrentTime());
    }

    @Override
    public void removeStateListener(@Nullable Message message, @NonNull StateListener listener) {
        if (listener != null) {
            synchronized (mStateListeners) {
                String lisKey = DEFAULT_STATE_LISTENER_KEY;
                if (message != null) {
                    lisKey = message.getUuid();
                }
                // Removal uses the same key rule as addStateListener, so the message passed must
                // have the same uuid as at registration.
                HashSet<StateListener> listeners = mStateListeners.get(lisKey);
                if (listeners != null) {
                    listeners.remove(listener);
                }
            }
        }

        HMRContext.reportReturnCode("HMRRemoveMessageStateListener", HMRContext.getCurrentTime());
    }

    /**
     * Plain HashMaps guarded by synchronizing on the map itself; every read and write in the shown
     * code takes that lock, including during listener dispatch.
     */
    private final Map<String, HashSet<MessageListener>> mMessageListeners = new HashMap<>();
    private final Map<String, HashSet<StateListener>> mStateListeners = new HashMap<>();

    private static final String DEFAULT_STATE_LISTENER_KEY = "default_state_listener_key";
    private static final String DEFAULT_MESSAGE_LISTENER_KEY = "default_message_listener_key";

    /**
     * Static and shared across instances; the concurrent map lets send add entries and
     * handleNotify remove them without a separate lock.
     */
    private static final Map<RequestId, HMRCompletion> mSendMessageCompletions = new ConcurrentHashMap<>();

    /**
     * Read by makeSendMessage and completionMessage on each send and notification; filled only
     * through registerSendingExtension.
     */
    private static List<SendingExtension> sendingExtensions = new ArrayList<>();
    // endregion

}
