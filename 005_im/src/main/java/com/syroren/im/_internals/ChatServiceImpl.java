/*
 * Routes chat messages between the app and a native layer: outgoing messages are validated, given
 * a request id and handed to HummerNative, and incoming native notifications are decoded and
 * fanned out to registered listeners. Chat-room receivers take a separate path, where pluggable
 * SendingExtension objects build the outgoing MessagePacket and fill in decoded incoming messages.
 * Completions wait in two static maps keyed by RequestId until a matching native notification
 * removes and dispatches them. Chat-room sends are resolved by the send-result notification, and
 * other sends by a message state update reaching Archived or Failed. initService must run first,
 * because it is what registers this object for native notifications and registers the content
 * codecs.
 */
package com.syroren.im._internals;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syroren.im.Error;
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
import com.syroren.im.model.chat.AppContent;
import com.syroren.im.model.chat.Content;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.chat.MessageOptions;
import com.syroren.im.model.chat.contents.Audio;
import com.syroren.im.model.chat.contents.CustomContent;
import com.syroren.im.model.chat.contents.Image;
import com.syroren.im.model.chat.contents.Text;
import com.syroren.im.model.chat.contents.Video;
import com.syroren.im.model.chat.states.Archived;
import com.syroren.im.model.chat.states.Failed;
import com.syroren.im.model.chat.states.Init;
import com.syroren.im.model.chat.store.MessageStoreStrategy;
import com.syroren.im.model.id.IDFactory;
import com.syroren.im.model.id.IDType;
import com.syroren.im.model.id.Identifiable;
import com.syroren.im.model.id.User;
import com.syroren.im.service.ChatService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class ChatServiceImpl implements ServiceProvider.Service, ChatService,
        HummerNative.NotificationListener {

    /**
     * Per-target message listeners, keyed by String.valueOf(target.getId()) or by
     * DEFAULT_MESSAGE_LISTENER_KEY for listeners added without a target; guarded by synchronizing
     * on the map itself.
     */
    private final Map<String, HashSet<MessageListener>> mMessageListeners = new HashMap<>();
    /**
     * Per-message state listeners, keyed by the message uuid or by DEFAULT_STATE_LISTENER_KEY for
     * listeners that want every message; guarded by synchronizing on the map.
     */
    private final Map<String, HashSet<StateListener>> mStateListeners = new HashMap<>();
    /**
     * Static, so it is shared by every instance; a copy-on-write set, so each loop over it walks a
     * snapshot taken when the loop starts.
     */
    private static final Set<ChatService.MessageServiceListener> MESSAGE_SERVICE_LISTENERS = new CopyOnWriteArraySet<>();
    private static final String DEFAULT_STATE_LISTENER_KEY = "default_state_listener_key";
    private static final String DEFAULT_MESSAGE_LISTENER_KEY = "default_message_listener_key";
    private static final String TAG = "ChatServiceImpl";
    /**
     * Pending chat-room sends, removed and completed when a NOTIFY_ON_SEND_MESSAGE notification
     * carries the same numeric request id.
     */
    private static final Map<RequestId, HMRCompletion> mSendMessageCompletions = new ConcurrentHashMap<>();
    /**
     * Pending non-chat-room sends, removed and completed only when a state update reports Archived
     * or Failed for that request id.
     */
    private static final Map<RequestId, HMRCompletion> CHAT_SERVICE_COMPLETIONS = new ConcurrentHashMap<>();
    public static final String CHAT_ROOM_SENDER_PREFIX = "user_";
    public static final String CHAT_ROOM_RECEIVER_PREFIX = "chatroom_";
    /**
     * Joins the two prefixes with a slash, giving "chatroom_/user_"; makeChatRoomUser(7) therefore
     * yields "chatroom_/user_7".
     */
    public static final String CHAT_ROOM_USER_RECEIVER_PREFIX = CHAT_ROOM_RECEIVER_PREFIX + "/" + CHAT_ROOM_SENDER_PREFIX;
    public static final String MSG_TYPE_CHAT_ROOM_TEXT = "hmr_text/";
    public static final String MSG_TYPE_CHAT_ROOM_SIGNAL = "hmr_chatRoom_signal/";

    /**
     * Plain value holder that a SendingExtension fills for a chat-room send and that
     * HummerNative.sendMessage takes in place of a Message; the MSG_TYPE_* codes are the type
     * values it can carry.
     */
    public static class MessagePacket {
        public static final int MSG_TYPE_TEXT = 10;
        public static final int MSG_TYPE_BROADCAST = 20;
        public static final int MSG_TYPE_UNICAST = 30;
        private long userId;
        private String uuid;
        private long roomId;
        private int msgType;
        private String data;
        private String extra;
        private Map<String, String> kvExtra;

        public MessagePacket(){

        }
        public MessagePacket(long mUserId,String mUuid,long mRoomId,int mMsgType,String mData,String mExtra,Map<String, String> mKvExtra){
            userId=mUserId;
            uuid=mUuid;
            roomId=mRoomId;
            data=mData;
            msgType=mMsgType;
            extra=mExtra;
            kvExtra=mKvExtra;
        }

        public long getUserId() {
            return userId;
        }

        public void setUserId(long userId) {
            this.userId = userId;
        }

        public String getUuid() {
            return uuid;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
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
////////////////////////////////////////////////////////////////////////////////////////////////////
// Anchor - Util functional
////////////////////////////////////////////////////////////////////////////////////////////////////
    private static void registerChatContentCodes() {
        // Each content type registers its own codecs; initService calls this once, after it has
        // registered for notifications.
        Text.registerCodecs();
        Image.registerCodecs();
        Audio.registerCodecs();
        Video.registerCodecs();
        CustomContent.registerCodecs();
    }
    /**
     * Plug-in point for chat-room traffic: makeMessagePacket returns null to decline a message,
     * and parseMessage returns true once it has filled the given Message from the decoded fields.
     */
    public interface SendingExtension {
        MessagePacket makeMessagePacket(Message message);
        boolean parseMessage(Message message,int msgType, long userId, long roomId, String data);
    }
    /**
     * Static and in registration order, so an extension added earlier gets first refusal on every
     * message.
     */
    private static List<SendingExtension> sendingExtensions = new ArrayList<>();
    public static void registerSendingExtension(SendingExtension ext) {
        sendingExtensions.add(ext);
    }

    /**
     * Asks each extension in turn and returns the first non-null packet; null means no extension
     * accepted the message, and the caller fails the send as unsupported.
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
     * Mirrors makeSendMessage for incoming data: stops at the first extension whose parseMessage
     * returns true, and returns false if none do, which makes handleNotify log an error and drop
     * the notification.
     */
    private static boolean completionMessage(Message message,int msgType, long userId, long roomId, String data){
        for (SendingExtension ext : sendingExtensions) {
            if (ext.parseMessage(message , msgType, userId, roomId, data)) {
                return true;
            }
        }
        return false;
    }

    private String makeChatRoomUser(long uid){
        return CHAT_ROOM_USER_RECEIVER_PREFIX+uid;
    }
    /**
     * For example makeChatRoom(9) gives "chatroom_9", which ExtractChatRoomId turns back into 9.
     */
    private String makeChatRoom(long roomId){
        return CHAT_ROOM_RECEIVER_PREFIX+roomId;
    }

    private long ExtractUserId(String userId){
        return extractUserPrefix(userId,CHAT_ROOM_SENDER_PREFIX);
    }
    private long ExtractChatRoomId(String userId){
        return extractUserPrefix(userId,CHAT_ROOM_RECEIVER_PREFIX);
    }
    private long extractChatRoomUserId(String userId){
        return extractUserPrefix(userId, CHAT_ROOM_USER_RECEIVER_PREFIX);
    }
    /**
     * Strips the prefix and parses the rest as a long; "user_42" with prefix "user_" gives 42,
     * while empty or null input, or text that is not a number after stripping such as "user_abc",
     * gives 0.
     */
    private long extractUserPrefix(String userId,String prefix){
        if (TextUtils.isEmpty(userId)){
            return 0;
        }
        // String.replace removes every occurrence of the prefix, not only a leading one.
        String idStr= userId.replace(prefix,"");
        long id=0;
        try{
            id= Long.valueOf(idStr);
        }catch (NumberFormatException e){
            // not a numeric id, fall back to 0
        }
        return id;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Anchor - HummerNative binder
////////////////////////////////////////////////////////////////////////////////////////////////////

    private class NotifyBase extends Marshallable {
        /**
         * Set by unmarshall in the subclasses; get() returns it as Object, so callers cast it to
         * the notification type they expect.
         */
        Object notification;

        public Object get() {return notification;}
    }

    private class NotifyOnMessage extends NotifyBase {
        /**
         * Fields are read strictly in the order the native side writes them; dropping or
         * reordering any pop would shift every later read.
         */
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            // The first four values are the state type, code, description and extra info that
            // Message.buildSate turns into a state object.
            int stateType = popInt();
            int stateCode = popInt();
            String stateDesc = popString16UTF8();
            Map<String, String> extraInfo = popMap(String.class, String.class);
            String uuid = popString16UTF8();
            long timestamp = popInt64();
            String sender = popString16UTF8();
            // field not used here
            popString16UTF8();
            // Content bytes stay a raw string here; a SendingExtension decodes them later in
            // completionMessage.
            String contentData = popString32("utf-8");
            // field not used here
            popString16();
            String extra = popString16UTF8();
            Map<String, String> kv = popMap(String.class, String.class);
            // The last three values are the chat-room message type, user id and room id that
            // extensions receive alongside the content data.
            int msgType = popInt();
            long userId = popInt64();
            long roomId = popInt2Long();

            // Only state, sender, uuid, timestamp and the two extras are set here; receiver,
            // target and content are left for a SendingExtension to fill.
            Message message = new Message();


            message.setState(Message.buildSate(stateType,stateCode,stateDesc,extraInfo));
            // The sender string carries the "user_" prefix, so ExtractUserId yields its numeric
            // id, or 0 if the rest is not a number.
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

    /**
     * Decodes a chat-room send result; only the request id, code, description and extra info are
     * kept.
     */
    private class NotifyOnSendMessage extends NotifyBase {
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            long requestId = popInt64();
            int code = popInt();
            String desc = popString16UTF8();
            Map<String, String> extraInfo = popMap(String.class, String.class);
            // remaining fields are read but not used here
            popInt();
            // These pops only advance the read position past the message fields the payload also
            // carries, so the buffer is consumed in full.
            popInt();
            popString16UTF8();
            popString16UTF8();
            popInt64();
            popString16UTF8();
            popString16UTF8();

            popString32("utf-8");

            popString16();
            popString16();

            // An empty placeholder message, since none of the skipped message fields are copied
            // into it.
            Message message = new Message();


            notification = new HummerNotification.OnSendMessage(
                    requestId,
                    code,
                    desc,
                    extraInfo,
                    message
            );
        }
    }

    /**
     * Entry point for every native notification: decodes the payload according to type, then
     * completes a pending send or notifies listeners.
     */
    @Override
    public void handleNotify(int type, byte[] data) {
        Log.i(TAG, "handleNotify | type: " + type);
        try {
            // Chat-room send result: completion is looked up in mSendMessageCompletions, not
            // CHAT_SERVICE_COMPLETIONS.
            if(type == HummerNotification.NOTIFY_ON_SEND_MESSAGE) {
                NotifyBase base = new ChatServiceImpl.NotifyOnSendMessage();
                base.unmarshall(data);
                HummerNotification.OnSendMessage notify = (HummerNotification.OnSendMessage)base.get();
                RequestId requestId = new RequestId(notify.getRequestId());
                // remove takes the completion out of the map, so a second notification for the
                // same request id finds nothing to complete.
                HMRCompletion completion = mSendMessageCompletions.remove(requestId);
                HummerDispatch.dispatchCompletion(completion,
                        notify.getCode(),
                        notify.getDesc(),
                        notify.getExtraInfo()
                );
            } else if(type >= 302 && type <= 306) {
                //chatRoom
                NotifyBase base = new ChatServiceImpl.NotifyOnMessage();
                // Notification types 302 through 306 inclusive all share the chat-room message
                // layout and are decoded the same way before being split by type inside the
                // action.
                base.unmarshall(data);
                HummerNotification.OnMessage notify = (HummerNotification.OnMessage)base.get();
                // The decoded message only reaches listeners if a SendingExtension accepts and
                // fills it.
                boolean result=completionMessage(notify.getMessage(),notify.getMsgType(),notify.getUserId(),notify.getRoomId(),notify.getData());
                if(result){
                    final Message message = notify.getMessage();
                    // Listener calls are handed to HummerDispatch.runOutAction rather than being
                    // made directly in handleNotify.
                    HummerDispatch.runOutAction(new HummerDispatch.RunOutActionVisitor() {
                        @Override
                        public void visit() {
                            // A state-update type goes to the state listeners, and each other type
                            // in the range goes to the message listeners of the matching phase.
                            if (type == HummerNotification.NOTIFY_ON_UPDATE_MESSAGE_STATE){
                                notifyMessageStateChange(message);
                            }else{
                                synchronized (mMessageListeners) {
                                    // Listener lookup uses the target's id as a string; if the
                                    // message still has no target, the key is the empty string and
                                    // only the default-key listeners are certain to be reached.
                                    String strKey = String.valueOf((message.getTarget() == null ? "" : message.getTarget().getId()));
                                    HashSet<MessageListener> listeners = mMessageListeners.get(strKey);
                                    // Works on a clone, so a listener that adds or removes
                                    // listeners from inside its callback does not disturb the set
                                    // being iterated.
                                    listeners  = listeners == null ? new HashSet<MessageListener>() : (HashSet<MessageListener>)listeners.clone();
                                    HashSet<MessageListener> fullListeners = mMessageListeners.get(DEFAULT_MESSAGE_LISTENER_KEY);
                                    if(fullListeners != null) listeners.addAll((HashSet<MessageListener>)fullListeners.clone());
                                    // A listener registered both for the target and under the
                                    // default key is called only once, because both sets are
                                    // merged into one HashSet first.
                                    for(MessageListener listener: listeners) {
                                        if(type == HummerNotification.NOTIFY_ON_BEFORE_SEND_MESSAGE) listener.beforeSendingMessage(notify.getMessage());
                                        else if(type == HummerNotification.NOTIFY_ON_AFTER_SEND_MESSAGE) listener.afterSendingMessage(notify.getMessage());
                                        else if(type == HummerNotification.NOTIFY_ON_BEFORE_RECEIVE_MESSAGE) listener.beforeReceivingMessage(notify.getMessage());
                                        else if(type == HummerNotification.NOTIFY_ON_AFTER_RECEIVE_MESSAGE) listener.afterReceivingMessage(notify.getMessage());
                                    }
                                }
                                // Service-wide listeners hear only about messages after they are
                                // received; the other phases are not forwarded to them here.
                                synchronized (MESSAGE_SERVICE_LISTENERS) {
                                    for(MessageServiceListener listener: MESSAGE_SERVICE_LISTENERS){
                                        if(type == HummerNotification.NOTIFY_ON_AFTER_RECEIVE_MESSAGE) listener.onMessageReceived(notify.getMessage());
                                    }
                                }
                            }

                        }
                    });
                }else{
                    Log.e(TAG,"handleNotify | completionMessage failed!");
                }
            } else if(type == HummerNotification.NOTIFY_ON_MESSAGE_STATE_UPDATED) {
                // The three remaining types use HummerNotification's own decoders and the handlers
                // below.
                handleOnMessageStateUpdated(data);
            } else if(type == HummerNotification.NOTIFY_ON_MESSAGE_PREPARE_PROGRESS) {
                handleOnMessagePrepareProgress(data);
            } else if(type == HummerNotification.NOTIFY_ON_MESSAGE_RECEIVED) {
                handleOnMessageReceived(data);
            }
        } catch(Exception e) {
            // Any exception from decoding or dispatch, such as a short buffer or a failed cast, is
            // logged and not rethrown; for a send result that fails this way, no completion is
            // dispatched.
            Log.e(TAG, "handleNotify | type: " + type + ", err: " + e.getMessage());
        }
    }

    /**
     * Non-chat-room state change: informs state listeners, translates key states into send-phase
     * callbacks, and completes the pending send when the state is final.
     */
    private void handleOnMessageStateUpdated(byte[] data) {
        HummerNotification.NotifyOnMessageStateUpdated base = new HummerNotification.NotifyOnMessageStateUpdated();
        base.unmarshall(data);
        HummerNotification.OnMessageStateUpdated notify = base.get();
        // The state is read once so the listener action and the completion logic below act on the
        // same value.
        final Message.State state = notify.getMessage().getState();
        HummerDispatch.runOutAction(new HummerDispatch.RunOutActionVisitor() {
            @Override
            public void visit() {
                notifyMessageStateChange(notify.getMessage());
                // Init is reported as before-sending; Archived and Failed are both reported as
                // after-sending, so listeners must inspect the state to tell success from failure.
                if(state instanceof Init) {
                    synchronized (mMessageListeners) {
                        for (MessageListener listener : getMessageListenerSet(notify.getMessage())) {
                            listener.beforeSendingMessage(notify.getMessage());
                        }
                    }
                } else if(state instanceof Archived || state instanceof Failed) {
                    // Holding the map lock during callbacks keeps listener registration on other
                    // threads waiting until all callbacks finish.
                    synchronized (mMessageListeners) {
                        for (MessageListener listener : getMessageListenerSet(notify.getMessage())) {
                            listener.afterSendingMessage(notify.getMessage());
                        }
                    }
                }
            }
        });

        // The completion is dispatched here directly, while the listener calls above go through
        // runOutAction, so their relative order depends on HummerDispatch.
        RequestId requestId = new RequestId(notify.getRequestId());
        // Only Archived and Failed end a send; any other state leaves the completion in the map to
        // wait for a later update.
        if(state instanceof Archived) {
            HMRCompletion completion = CHAT_SERVICE_COMPLETIONS.remove(requestId);
            HummerDispatch.dispatchCompletion(completion, ErrorEnum.OK.getCode(), ErrorEnum.OK.getDesc());
        } else if(state instanceof Failed) {
            // A failed send passes the native error code, description and extra info through to
            // the caller's onFailed.
            HMRCompletion completion = CHAT_SERVICE_COMPLETIONS.remove(requestId);
            Failed failed = (Failed)state;
            HummerDispatch.dispatchCompletion(completion, failed.error.code, failed.error.desc, failed.error.extraInfo);
        }
    }

    /**
     * Notifies uuid-specific state listeners first, then those registered under the default key,
     * then every service-wide listener.
     */
    private void notifyMessageStateChange(Message message){
        synchronized (mStateListeners) {
            // A listener registered both for this uuid and under the default key is called twice
            // here, unlike getMessageListenerSet, which merges its sets.
            HashSet<StateListener> listeners = mStateListeners.get(message.getUuid());
            if(listeners != null) {
                // Iterates a clone so a listener may remove itself during its callback.
                HashSet<StateListener> hashLis = (HashSet<StateListener>) listeners.clone();
                for(StateListener l: hashLis) {
                    l.onUpdateMessageState(message, message.getState());
                }
            }
            HashSet<StateListener> fullListeners = mStateListeners.get(DEFAULT_STATE_LISTENER_KEY);
            if(fullListeners != null) {
                HashSet<StateListener> hashFullLis = (HashSet<StateListener>) fullListeners.clone();
                for(StateListener l: hashFullLis) {
                    l.onUpdateMessageState(message, message.getState());
                }
            }
        }
        synchronized (MESSAGE_SERVICE_LISTENERS) {
            for(MessageServiceListener listener: MESSAGE_SERVICE_LISTENERS){
                listener.onMessageStateUpdated(message);
            }
        }
    }

    /**
     * Content preparation progress is reported to service-wide listeners only.
     */
    private void handleOnMessagePrepareProgress(byte[] data) {
        HummerNotification.NotifyOnMessagePrepareProgress base = new HummerNotification.NotifyOnMessagePrepareProgress();
        base.unmarshall(data);
        HummerNotification.OnMessagePrepareProgress notify = base.get();
        HummerDispatch.runOutAction(new HummerDispatch.RunOutActionVisitor() {
            @Override
            public void visit() {
                synchronized (MESSAGE_SERVICE_LISTENERS) {
                    for (MessageServiceListener listener : MESSAGE_SERVICE_LISTENERS) {
                        listener.onContentProgressUpdated(notify.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Non-chat-room incoming message: each matching message listener gets beforeReceivingMessage
     * then afterReceivingMessage back to back, then service-wide listeners get onMessageReceived.
     */
    private void handleOnMessageReceived(byte[] data) {
        HummerNotification.NotifyOnMessageReceived base = new HummerNotification.NotifyOnMessageReceived();
        base.unmarshall(data);
        HummerNotification.OnMessageReceived notify = base.get();
        HummerDispatch.runOutAction(new HummerDispatch.RunOutActionVisitor() {
            @Override
            public void visit() {
                synchronized (mMessageListeners) {
                    for (MessageListener listener : getMessageListenerSet(notify.getMessage())) {
                        listener.beforeReceivingMessage(notify.getMessage());
                        listener.afterReceivingMessage(notify.getMessage());
                    }
                }
                synchronized (MESSAGE_SERVICE_LISTENERS) {
                    for (MessageServiceListener listener : MESSAGE_SERVICE_LISTENERS) {
                        listener.onMessageReceived(notify.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Caller must hold the mMessageListeners lock; returns a fresh set merging the target's
     * listeners with the default-key ones, so callers can iterate it while listeners change.
     */
    private Set<MessageListener> getMessageListenerSet(Message message) {
        // Must build its key exactly as addMessageListener does (String.valueOf of the target id),
        // or registered listeners would never be found.
        String strKey = String.valueOf((message.getTarget() == null ? "" : message.getTarget().getId()));
        HashSet<MessageListener> listeners = mMessageListeners.get(strKey);
        listeners  = listeners == null ? new HashSet<MessageListener>() : (HashSet<MessageListener>)listeners.clone();
        HashSet<MessageListener> fullListeners = mMessageListeners.get(DEFAULT_MESSAGE_LISTENER_KEY);
        if(fullListeners != null) {
            listeners.addAll((HashSet<MessageListener>)fullListeners.clone());
        }
        return listeners;
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
// Anchor - Service base method
////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void initService() {
        // Without this registration handleNotify is never called, and pending sends would never
        // complete.
        HummerNative.registerNotificationListener(this);
        ChatServiceImpl.registerChatContentCodes();
    }

    @Override
    public void openService(@NonNull HMRCompletion completion) {
        // No setup is needed to open, so the completion succeeds at once.
        CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public int serviceSort() {
        return 0;
    }

    /**
     * Leaves listener maps, registered extensions and pending completions untouched.
     */
    @Override
    public void closeService() {

    }

    @Override
    public void send(@NonNull Message message, @Nullable HMR.Completion completion) {
        // The request id and wrapping completion are made before validation, so even a null
        // message produces a failure reported under "HMRSendMessage".
        RequestId requestId = new RequestId(RequestIdBuilder.generateRequestId());
        HMRCompletion hmrCompletion = createHMRCompletion(requestId, completion, "HMRSendMessage");

        if(message == null) {
            CompletionUtils.dispatchFailure(hmrCompletion, new Error(ErrorEnum.INVALID_PARAMETER, "message cannot be null"));
            return;
        }

        // Sends with no options and without the content, receiver and store-strategy checks that
        // the options overload does.
        sendMessage(requestId, message, null, hmrCompletion);
    }

    @Override
    public void addMessageListener(@Nullable Identifiable target, @NonNull MessageListener listener) {
        if(listener != null) {
            synchronized (mMessageListeners) {
                // A null target files the listener under the default key, which makes it receive
                // messages for every target.
                String lisKey = DEFAULT_MESSAGE_LISTENER_KEY;
                if(target != null) {
                    lisKey = String.valueOf(target.getId());
                }
                HashSet<MessageListener> listeners = mMessageListeners.get(lisKey);
                if(listeners == null) {
                    listeners = new HashSet<>();
                    mMessageListeners.put(lisKey, listeners);
                }
                // HashSet ignores a listener that is already registered for this key.
                listeners.add(listener);
            }
        }
        HMRContext.reportReturnCode("HMRAddMessageListener", HMRContext.getCurrentTime());
    }

    @Override
    public void removeMessageListener(@Nullable Identifiable target, @NonNull MessageListener listener) {
        if(listener != null) {
            synchronized (mMessageListeners) {

                String lisKey = DEFAULT_MESSAGE_LISTENER_KEY;
                if(target != null) {
                    lisKey = String.valueOf(target.getId());
                }

                // Emptied sets stay in the map; only the listener itself is removed, and removing
                // an unknown listener does nothing.
                HashSet<MessageListener> listeners = mMessageListeners.get(lisKey);
                if(listeners != null) {
                    listeners.remove(listener);
                }
            }
        }
        HMRContext.reportReturnCode("HMRRemoveMessageListener", HMRContext.getCurrentTime());
    }

    @Override
    public void addStateListener(@Nullable Message message, @NonNull StateListener listener) {
        if(listener != null) {
            synchronized (mStateListeners) {
                String lisKey = DEFAULT_STATE_LISTENER_KEY;
                if(message != null) {
                    // Keyed by uuid, so it only fires if the notified message carries the same
                    // uuid as this one.
                    lisKey = message.getUuid();
                }
                HashSet<StateListener> listeners = mStateListeners.get(lisKey);
                if(listeners == null) {
                    listeners = new HashSet<>();
                    mStateListeners.put(lisKey, listeners);
                }
                listeners.add(listener);
            }
        }
        HMRContext.reportReturnCode("HMRAddMessageStateListener", HMRContext.getCurrentTime());
    }

    /**
     * Must be given the same message uuid, or null, that the listener was added with, since
     * removal looks only under that key.
     */
    @Override
    public void removeStateListener(@Nullable Message message, @NonNull StateListener listener) {
        if(listener != null) {
            synchronized (mStateListeners) {
                String lisKey = DEFAULT_STATE_LISTENER_KEY;
                if(message != null) {
                    lisKey = message.getUuid();
                }
                HashSet<StateListener> listeners = mStateListeners.get(lisKey);
                if(listeners != null) {
                    listeners.remove(listener);
                }
            }
        }
        HMRContext.reportReturnCode("HMRRemoveMessageStateListener", HMRContext.getCurrentTime());
    }

    @Override
    public void addMessageServiceListener(MessageServiceListener listener) {
        if(listener != null) {
            // The set ignores duplicates, so adding the same listener twice still yields one
            // callback per event.
            synchronized (MESSAGE_SERVICE_LISTENERS) {
                MESSAGE_SERVICE_LISTENERS.add(listener);
            }
        }
        HMRContext.reportReturnCode("HMRAddMessageServiceListener", HMRContext.getCurrentTime());
    }

    @Override
    public void removeMessageServiceListener(MessageServiceListener listener) {
        if(listener != null) {
            synchronized (MESSAGE_SERVICE_LISTENERS) {
                MESSAGE_SERVICE_LISTENERS.remove(listener);
            }
        }
        // Reported even when the listener is null and nothing was removed, as in every add and
        // remove method here.
        HMRContext.reportReturnCode("HMRRemoveMessageServiceListener", HMRContext.getCurrentTime());
    }

    @Override
    public Text createText(String text) {
        return new Text(text);
    }

    @Override
    public Image createImage(@NonNull String imagePath, int compactImageWidth, int compactImageHeight) {
        return Image.create(imagePath, compactImageWidth, compactImageHeight);
    }

    @Override
    public Audio createAudio(@NonNull String audioPath, int audioDuration) {
        return Audio.create(audioPath, audioDuration);
    }

    @Override
    public Video createVideo(@NonNull String videoPath, long videoSize, int videoWidth, int videoHeight,
                             int videoDuration, @NonNull String coverPath, int coverWidth, int coverHeight) {
        return Video.create(videoPath, videoSize, videoWidth, videoHeight, videoDuration, coverPath, coverWidth, coverHeight);
    }

    @Override
    public CustomContent createCustomContent(byte[] data) {
        return new CustomContent(data);
    }

    @Override
    public AppContent createAppContent(int appType, byte[] data) {
        return new AppContent(appType, data);
    }

    /**
     * The create methods only construct content and message objects; nothing is sent or registered
     * until a send call.
     */
    @Override
    public Message createMessage(@NonNull Identifiable target, @NonNull Content messageContent) {
        return new Message(target, messageContent);
    }

    @Override
    public Message createMessage(@NonNull Identifiable target, @NonNull Content messageContent,
                                 @NonNull MessageStoreStrategy storeStrategy) {
        return new Message(target, messageContent, storeStrategy);
    }

   /**
    * Validates in order: message and content present, receiver present, then defaults the store
    * strategy before sending.
    */
   @Override
    public void sendMessage(@NonNull Message message, MessageOptions options, HMR.Completion completion) {
        RequestId requestId = new RequestId(RequestIdBuilder.generateRequestId());
        HMRCompletion hmrCompletion = createHMRCompletion(requestId, completion, "HMRSendMessageWithOptions");

        if(message == null || message.getContent() == null) {
            CompletionUtils.dispatchFailure(hmrCompletion, new Error(ErrorEnum.INVALID_PARAMETER, "Message Or Content Cannot Be Null"));
            return;
        }
        if(message.getReceiver() == null) {
            CompletionUtils.dispatchFailure(hmrCompletion, new Error(ErrorEnum.INVALID_PARAMETER, "Invalid Receiver"));
            return;
        }
        // This mutates the caller's message, so the default strategy stays set on it after the
        // call.
        if(message.getStoreStrategy() == null) {
            // 加入默认消息存储策略
            message.setStoreStrategy(new MessageStoreStrategy());
        }

        sendMessage(requestId, message,  options, hmrCompletion);
    }
    /**
     * Shared send path: chooses the chat-room or ordinary route from the receiver's id type and
     * stores the completion under requestId before calling native code.
     */
    private void sendMessage(RequestId requestId, Message message,  MessageOptions options,HMRCompletion completion) {
        // Only receivers whose IDFactory type is CHAT_ROOM take the extension-based packet route;
        // all others go through validSendMessage.
        boolean isChatRoom = IDType.CHAT_ROOM.equals(IDFactory.makeType(message.getReceiver()));
        if (isChatRoom) {
            // A chat-room message is never sent as a Message; if no extension produces a packet,
            // the send fails as unsupported and nothing is stored.
            ChatServiceImpl.MessagePacket packet = makeSendMessage(message);
            if (packet == null) {
                CompletionUtils.dispatchFailure(completion, new Error(ErrorEnum.INVALID_PARAMETER, "Unsupported Message"));
                return;
            }
            // Stored before the native call so a result notification that arrives quickly still
            // finds its completion.
            mSendMessageCompletions.put(requestId,completion);
            HummerNative.sendMessage(requestId.getId(),packet);
        }else{
            // Validation failure completes immediately and skips both the map and the native call.
            Error error = validSendMessage(message);
            if(error != null) {
                CompletionUtils.dispatchFailure(completion, error);
                return;
            }
            // This completion is only resolved by an Archived or Failed state update for the same
            // request id.
            CHAT_SERVICE_COMPLETIONS.put(requestId, completion);
            HummerNative.sendMessage(requestId.getId(), message, options);
        }
    }

    /**
     * Wraps the caller's completion, which may be null, so that the outcome is always reported for
     * functionName with the time measured from when the wrapper was built.
     */
    private HMRCompletion createHMRCompletion(@NonNull RequestId requestId, HMR.Completion completion, String functionName) {
        // Captured once here, so the reported duration covers validation, the native round trip
        // and the wait for the notification.
        final long now = HMRContext.getCurrentTime();
        return new HMRCompletion(requestId, new HMR.Completion() {
            @Override
            public void onSuccess() {
                // A null caller completion is skipped, but the report below still runs.
                if(completion != null) {
                    completion.onSuccess();
                }
                HMRContext.reportReturnCode(functionName, now);
            }

            @Override
            public void onFailed(Error e) {
                if(completion != null) {
                    completion.onFailed(e);
                }
                HMRContext.reportReturnCode(functionName, now, e);
            }
        });
    }

    /**
     * Returns null when the message can be sent; otherwise returns the first problem found,
     * checking the receiver before the content.
     */
    private Error validSendMessage(Message message) {
        if(!message.getReceiver().valid()) {
            return new Error(ErrorEnum.INVALID_PARAMETER, "Invalid Receiver");
        }
        // The content decides its own validity; a null result means it passed.
        return message.getContent().validContent();
    }
}
