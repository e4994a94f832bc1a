/*
 * Defines the integer type codes that accompany native notifications and the classes that turn
 * their byte payloads into Java objects. Each NotifyXxx class extends Marshallable through
 * NotifyBase. Its unmarshall passes the bytes to the superclass, pops fields in a fixed wire order
 * and stores the built event with setNotification, where callers read it through get().
 * NotifyOnMessage decodes a whole Message, and each of its subclasses calls it first and then pops
 * its own trailing fields, so the message block precedes them. Most remaining classes just hold
 * decoded or report values.
 */
package com.syroren.im._internals.bridge.helper;

import android.text.TextUtils;

import com.syroren.im._internals.bridge.marshall.Marshallable;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.message.TextMessageImpl;
import com.syroren.im.model.chat.AppContent;
import com.syroren.im.model.chat.Content;
import com.syroren.im.model.chat.ContentProgress;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.chat.PushContent;
import com.syroren.im.model.chat.contents.Audio;
import com.syroren.im.model.chat.contents.CustomContent;
import com.syroren.im.model.chat.contents.Image;
import com.syroren.im.model.chat.contents.Text;
import com.syroren.im.model.chat.contents.Video;
import com.syroren.im.model.chat.store.MessageStoreStrategy;
import com.syroren.im.model.id.IDFactory;
import com.syroren.im.model.id.User;
import com.syroren.im.model.message.BaseMessage;
import com.syroren.im.model.message.MessageType;
import com.syroren.im.model.user.UserOnlineStatus;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HummerNotification {

    /**
     * Session and logging codes. NOTIFY_HUMMER_LOG_WITH_LEVEL is the type
     * HummerNative.notificationCallback routes to HummerEngine instead of to listeners.
     */
    public static final int NOTIFY_HUMMER_STATE_CHANGED = 100;
    public static final int NOTIFY_HUMMER_KICKED = 101;
    public static final int NOTIFY_HUMMER_TOKEN_EXPIRED = 102;
    public static final int NOTIFY_HUMMER_LOGIN = 103;
    public static final int NOTIFY_HUMMER_REFRESH_TOKEN = 104;
    public static final int NOTIFY_HUMMER_LOGOUT = 105;
    public static final int NOTIFY_HUMMER_REFRESH_TOKEN_1 = 106;
    public static final int NOTIFY_HUMMER_TOKEN_WILL_EXPIRED = 107;
    public static final int NOTIFY_HUMMER_LOG_WITH_LEVEL = 108;

    /**
     * Point-to-point message and online-status codes.
     */
    public static final int NOTIFY_HUMMER_SEND_P2P_MESSAGE = 160;
    public static final int NOTIFY_HUMMER_FETCH_USER_ONLINE_STATUS= 161;
    public static final int NOTIFY_ON_P2P_MESSAGE_RECEIVED = 186;

    /**
     * Reporting codes.
     */
    public static final int NOTIFY_REPORT_INIT = 200;
    public static final int NOTIFY_REPORT_AREA = 201;
    public static final int NOTIFY_REPORT_METRICS_RETURN_CODE = 202;
    public static final int NOTIFY_REPORT = 203;

    /**
     * Message pipeline codes, covering sending, state updates, preparation progress and receipt.
     */
    public static final int NOTIFY_ON_SEND_MESSAGE = 301;
    public static final int NOTIFY_ON_BEFORE_SEND_MESSAGE = 302;
    public static final int NOTIFY_ON_AFTER_SEND_MESSAGE = 303;
    public static final int NOTIFY_ON_BEFORE_RECEIVE_MESSAGE = 304;
    public static final int NOTIFY_ON_AFTER_RECEIVE_MESSAGE = 305;
    public static final int NOTIFY_ON_UPDATE_MESSAGE_STATE = 306;
    public static final int NOTIFY_ON_MESSAGE_STATE_UPDATED = 307;
    public static final int NOTIFY_ON_MESSAGE_PREPARE_PROGRESS = 308;
    public static final int NOTIFY_ON_MESSAGE_RECEIVED = 309;

    /**
     * The decoded value stays null until a subclass's unmarshall calls setNotification. Reading
     * get() before decoding yields null.
     */
    public static class NotifyBase<T> extends Marshallable {
        private T notification;

        public T get() {
            return notification;
        }

        public void setNotification(T notification) {
            this.notification = notification;
        }
    }

    public static class NotifyBaseCallback extends NotifyBase<BaseCallback> {
        @Override
        public void unmarshall(byte[] msg) {
            // The wire order is an int64 request id, an int code, then a string16 description.
            // Each pop reads the next field, so this order must match how the sender laid the
            // payload out.
            super.unmarshall(msg);
            long requestId = popInt64();
            int code = popInt();
            String desc = popString16UTF8();
            BaseCallback event = new BaseCallback(requestId, code, desc);
            setNotification(event);
        }
    }

    /**
     * Shape shared by request results: request id, result code and description.
     * OnFetchUserOnlineStatus extends it to add a status set.
     */
    public static class BaseCallback {
        private long requestId;
        private int code;
        private String desc;

        public BaseCallback(long requestId, int code, String desc) {
            this.requestId = requestId;
            this.code = code;
            this.desc = desc;
        }

        public long getRequestId() {
            return requestId;
        }

        public void setRequestId(long requestId) {
            this.requestId = requestId;
        }

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }
    }


    /**
     * Old and new state are kept as raw ints with a reason string, and nothing here maps the ints
     * to named states.
     */
    public static class HummerStateChanged {
        private int oldState;
        private int newState;
        private String reason;

        public HummerStateChanged(int oldState, int newState, String reason) {
            this.oldState = oldState;
            this.newState = newState;
            this.reason = reason;
        }

        public int getOldState() {
            return oldState;
        }

        public int getNewState() {
            return newState;
        }

        public String getReason() {
            return reason;
        }
    }

    /**
     * Pairs a log level with its text. Its fields have getters only.
     */
    public static class HummerLogCallback {
        private int level;
        private String log;

        public HummerLogCallback(int level, String log) {
            this.level = level;
            this.log = log;
        }

        public int getLevel() {
            return level;
        }

        public String getLog() {
            return log;
        }
    }


    /**
     * Code and description of a kick. Its fields have getters only.
     */
    public static class HummerKicked {
        private int code;
        private String description;

        public HummerKicked(int code, String description) {
            this.code = code;
            this.description = description;
        }

        public int getCode() {
            return code;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Has the same request id, code and description as the other results, plus the user id the
     * result refers to.
     */
    public static class HummerLogin {
        private long requestId;
        private long userId;
        private int code;
        private String desc;

        public HummerLogin(long requestId, long userId, int code, String desc) {
            this.requestId = requestId;
            this.userId = userId;
            this.code = code;
            this.desc = desc;
        }

        public long getRequestId() {
            return requestId;
        }

        public long getUserId() {
            return userId;
        }

        public int getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }
    }

    /**
     * Has the same fields as BaseCallback but does not extend it, so it cannot be handled through
     * a BaseCallback reference. HummerLogout below is built the same way.
     */
    public static class HummerRefreshToken {
        private long requestId;
        private int code;
        private String desc;

        public HummerRefreshToken(long requestId, int code, String desc) {
            this.requestId = requestId;
            this.code = code;
            this.desc = desc;
        }

        public long getRequestId() {
            return requestId;
        }

        public int getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }
    }

    public static class HummerLogout {
        private long requestId;
        private int code;
        private String desc;

        public HummerLogout(long requestId, int code, String desc) {
            this.requestId = requestId;
            this.code = code;
            this.desc = desc;
        }

        public long getRequestId() {
            return requestId;
        }

        public int getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }
    }


    /**
     * All three report fields are strings, stored as given.
     */
    public static class ReportInit {
        private String appKey;
        private String version;
        private String from;

        public ReportInit(String appKey, String version, String from) {
            this.appKey = appKey;
            this.version = version;
            this.from = from;
        }

        public String getAppKey() {
            return appKey;
        }

        public String getVersion() {
            return version;
        }

        public String getFrom() {
            return from;
        }
    }


    public static class ReportArea {
        private int area;

        public ReportArea(int area) {
            this.area = area;
        }

        public int getArea() {
            return area;
        }
    }


    /**
     * Carries an int scode and a separate string code, each with its own getter.
     */
    public static class ReportMetricsReturnCode {
        private int scode;
        private String uri;
        private long timeConsumption;
        private String code;

        public ReportMetricsReturnCode(int scode, String uri, long timeConsumption, String code) {
            this.scode = scode;
            this.uri = uri;
            this.timeConsumption = timeConsumption;
            this.code = code;
        }

        public int getSCode() {
            return scode;
        }

        public String getUri() {
            return uri;
        }

        public long getTimeConsumption() {
            return timeConsumption;
        }

        public String getCode() {
            return code;
        }
    }


    public static class Report {
        private String type;
        private Map<String,String> data;
        /**
         * The map reference is stored as given, and getData returns that same map, so changes made
         * through either side are seen by both.
         */
        public Report(String type, Map<String,String> data) {
            this.type = type;
            this.data = data;
        }

        public String getType() {
            return type;
        }

        public Map<String, String> getData() {
            return data;
        }
    }


    public static class OnMessage {
        private int msgType;
        private long userId;
        private long roomId;
        private String data;
        private Message message;

        /**
         * The Message comes first in the parameter list, ahead of the fields it is assigned after.
         * Every field except the message has a setter.
         */
        public OnMessage(Message eventInfo, int msgType, long userId, long roomId, String data) {
            this.message = eventInfo;
            this.msgType = msgType;
            this.userId = userId;
            this.roomId = roomId;
            this.data = data;
        }

        public Message getMessage() {
            return message;
        }

        public int getMsgType() {
            return msgType;
        }

        public void setMsgType(int msgType) {
            this.msgType = msgType;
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

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }

    }

    public static class OnSendMessage {
        private long requestId;
        private int code;
        private String desc;
        private Map<String,String> extraInfo;
        private Message message;

        /**
         * Has the BaseCallback fields plus an extra-info map and the sent Message, all held
         * without copying.
         */
        public OnSendMessage(long requestId, int code, String desc, Map<String, String> extraInfo, Message message) {
            this.requestId = requestId;
            this.code = code;
            this.desc = desc;
            this.extraInfo = extraInfo;
            this.message = message;
        }

        public long getRequestId() {
            return requestId;
        }

        public int getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }

        public Message getMessage() {
            return message;
        }

        public Map<String, String> getExtraInfo() {
            return extraInfo;
        }
    }

    public static class NotifyOnFetchUserOnlineStatus extends NotifyBase<OnFetchUserOnlineStatus> {
        @Override
        public void unmarshall(byte[] msg) {
            super.unmarshall(msg);
            // The payload starts with the usual request id, code and description, read in the same
            // order as NotifyBaseCallback.
            long requestId = popInt64();
            int code = popInt();
            String desc = popString16UTF8();

            // The tail is a map from user id to an int status. Each entry becomes a
            // UserOnlineStatus; for example, entry 42 -> 1 gives User(42) with
            // OnlineStatus.getOnlineStatus(1).
            Map<Long, Integer> statusMap = popMap(Long.class, Integer.class);
            // The set is pre-sized to the map. An empty map gives an empty, non-null set.
            Set<UserOnlineStatus> status = new HashSet<>(statusMap.size());
            for(Map.Entry<Long, Integer> entry : statusMap.entrySet()) {
                status.add(new UserOnlineStatus(new User(entry.getKey()), UserOnlineStatus.OnlineStatus.getOnlineStatus(entry.getValue())));
            }

            OnFetchUserOnlineStatus event = new OnFetchUserOnlineStatus(requestId, code, desc, status);
            setNotification(event);
        }
    }

    public static class OnFetchUserOnlineStatus extends BaseCallback {
        private Set<UserOnlineStatus> status;

        /**
         * requestId, code and desc are handled by BaseCallback, and this class keeps only the
         * status set, stored as passed.
         */
        public OnFetchUserOnlineStatus(long requestId, int code, String desc, Set<UserOnlineStatus> status) {
            super(requestId, code, desc);
            this.status = status;
        }

        public Set<UserOnlineStatus> getStatus() {
            return status;
        }
    }

    public static class NotifyOnP2PMessageReceived extends NotifyBase<OnP2PMessageReceived> {
        @Override
        public void unmarshall(byte[] msg) {
            super.unmarshall(msg);
            // Wire order is sender user id, uuid, int64 timestamp, int message type,
            // string-to-string extras, then a body that depends on the type.
            long userId = popInt64();
            
            String uuid = popString16UTF8();
            long timestamp = popInt64();
            int msgType = popInt();
            Map<String, String> extras = popMap(String.class, String.class);
            // Only the TEXT type has a body decoder here. For any other type the message stays
            // null, so the event carries the sender with a null BaseMessage.
            BaseMessage message = null;
            if (msgType == MessageType.TEXT.getType()) {
                // The text body is read with popString32 in utf-8, whereas the uuid above uses
                // popString16UTF8.
                String content = popString32("utf-8");
                message = new TextMessageImpl(uuid, timestamp, content);
                message.setExtra(extras);
            }

            OnP2PMessageReceived event = new OnP2PMessageReceived(new User(userId), message);
            setNotification(event);
        }
    }

    public static class OnP2PMessageReceived {
        private User user;
        private BaseMessage baseMessage;

        public OnP2PMessageReceived(User user, BaseMessage baseMessage) {
            this.user = user;
            this.baseMessage = baseMessage;
        }

        public User getUser() {
            return user;
        }

        public BaseMessage getBaseMessage() {
            return baseMessage;
        }
    }

    public static class NotifyOnMessageStateUpdated extends NotifyOnMessage<OnMessageStateUpdated> {
        @Override
        public void unmarshall(byte[] msg) {
            super.unmarshall(msg);
            // After the superclass decodes the message, one more int64 request id follows it.
            // getMessage() already returns the decoded message at this point.
            long reqId = popInt64();
            OnMessageStateUpdated event = new OnMessageStateUpdated(reqId, getMessage());
            setNotification(event);
        }
    }

    public static class OnMessageStateUpdated {
        private final long requestId;
        private final Message message;

        public OnMessageStateUpdated(long requestId, Message message) {
            this.requestId = requestId;
            this.message = message;
        }

        public Message getMessage() {
            return message;
        }

        public long getRequestId() {
            return requestId;
        }
    }

    public static class NotifyOnMessagePrepareProgress extends NotifyOnMessage<OnMessagePrepareProgress> {
        @Override
        public void unmarshall(byte[] msg) {
            super.unmarshall(msg);
            // Three int64 values follow the message: request id, total, then progress. For
            // example, 10240 and 2560 produce ContentProgress(10240, 2560) on the message's
            // content.
            long requestId = popInt64();
            long total = popInt64();
            long progress = popInt64();
            OnMessagePrepareProgress event = new OnMessagePrepareProgress(requestId, getMessage(), total, progress);
            setNotification(event);
        }
    }

    public static class OnMessagePrepareProgress {
        private final long requestId;
        private final Message message;

        /**
         * The constructor writes the progress into the passed message's content in place, so that
         * Message object is changed. The message must have non-null content.
         */
        public OnMessagePrepareProgress(long requestId, Message message, long total, long current) {
            this.requestId = requestId;
            ContentProgress progress = new ContentProgress(total, current);
            message.getContent().setProgress(progress);
            this.message = message;
        }

        public Message getMessage() {
            return message;
        }

        public long getRequestId() {
            return requestId;
        }
    }

    public static class NotifyOnMessageReceived extends NotifyOnMessage<OnMessageReceived> {
        @Override
        public void unmarshall(byte[] msg) {
            super.unmarshall(msg);
            // No fields follow the message block for this notification type.
            OnMessageReceived event = new OnMessageReceived(getMessage());
            setNotification(event);
        }
    }

    public static class OnMessageReceived {
        private final Message message;

        public OnMessageReceived(Message message) {
            this.message = message;
        }

        public Message getMessage() {
            return message;
        }
    }

    /**
     * Decodes the message block shared by the message notifications and keeps it for subclasses
     * through getMessage(). This class never calls setNotification itself; subclasses do that
     * after reading their own fields.
     */
    public static class NotifyOnMessage<T> extends NotifyBase<T> {
        private Message message;

        @Override
        public void unmarshall(byte[] msg) {
            super.unmarshall(msg);

            // state
            int type = popInt();
            // The state block is the type and state ints, an error message and an extra-info map.
            // These four are later combined by Message.buildSate.
            int state = popInt();
            String errorMsg = popString16UTF8();
            Map<String, String> extraInfo = popMap(String.class, String.class);

            // common message base
            String uuid = popString16UTF8();
            long timestamp = popInt64();
            // Sender and receiver arrive as strings and become ids through IDFactory.makeId when
            // the Message is built below.
            String from = popString16UTF8();
            String toUid = popString16UTF8();
            // The app extra is a single string, and the kv extra is a separate string-to-string
            // map. Both are stored on the message unchanged.
            String app_extra = popString16UTF8();
            Map<String, String> kv_extra = popMap(String.class, String.class);

            // msg_type picks the body layout: 0 is text, 1 image, 3 audio, 4 video and 5 custom
            // bytes. Any value of 10000 or more becomes AppContent with that type and its raw
            // bytes. Other values, such as 2 or 6, are logged and leave content null.
            int msg_type = popInt();
            Content content = null;
            if (msg_type == 0) {
                // The text body is read with popString32, unlike the other strings in this block.
                String msg_content = popString32("UTF-8");
                content = new Text(msg_content);
            } else if (msg_type == 1) {
                // The thumbnail url comes before width and height on the wire. Image.create takes
                // only url, width and height, so the thumbnail is set afterwards.
                String url = popString16UTF8();
                String thumbUrl = popString16UTF8();
                int width = popInt();
                int height = popInt();
                Image image = Image.create(url, width, height);
                image.setThumbUrl(thumbUrl);
                content = image;
            } else if (msg_type == 3) {
                String url = popString16UTF8();
                int duration = popInt();
                Audio audio = Audio.create(url, duration);
                content = audio;
            } else if (msg_type == 4) {
                // The video body is nine fields in fixed order: url, size, width, height,
                // duration, cover url, cover thumbnail url, cover width, cover height. The cover
                // thumbnail is not a create argument.
                String videoUrl = popString16UTF8();
                int videoSize = popInt();
                int videoWidth = popInt();
                int videoHeightUrl = popInt();
                int videoDuration = popInt();
                String coverUrl = popString16UTF8();
                String coverThumbUrl = popString16UTF8();
                int coverWidth = popInt();
                int coverHeightUrl = popInt();

                Video video = Video.create(videoUrl, videoSize, videoWidth,
                        videoHeightUrl, videoDuration,
                        coverUrl, coverWidth, coverHeightUrl);//封面
                video.setCoverThumbUrl(coverThumbUrl);//封面缩略图
                content = video;
            } else if (msg_type == 5) {
                byte[] raw = popBytes32();
                CustomContent customContent = new CustomContent(raw);
                content = customContent;
            } else if (msg_type >= 10000) {
                // This branch is reached only after the fixed codes fail to match. For example,
                // msg_type 10001 gives new AppContent(10001, raw).
                byte[] raw = popBytes32();
                AppContent appContent = new AppContent(msg_type, raw);
                content = appContent;
            } else {
                Log.e("HummerNotification", "msgType cannot parse, msgType: " + msg_type);
            }

            // The four store flags are read in the order squeeze, persistent, count, offline, and
            // MessageStoreStrategy receives them in that same order.
            boolean isSqueeze = popBool();
            boolean isPersistent = popBool();
            boolean isCount = popBool();
            boolean isOffline = popBool();

            MessageStoreStrategy storeStrategy = new MessageStoreStrategy(isSqueeze, isPersistent, isCount, isOffline);
            // Push fields follow in the order title, description, image url, then payload bytes.
            // The PushContent constructor takes the payload before the image url.
            String title = popString32("UTF-8");
            String desContent = popString32("UTF-8");
            String imageUrl = popString32("UTF-8");
            byte[] payload = popBytes32();
            PushContent pushContent = null;
            // PushContent is built only when at least one field has data. With three empty strings
            // and a null or zero-length payload, pushContent stays null.
            if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(desContent) || !TextUtils.isEmpty(imageUrl) || (payload != null && payload.length > 0)) {
                pushContent = new PushContent(title, desContent, payload, imageUrl);
            }

            Message message = new Message();
            // buildSate combines the type, state, error message and extra-info map decoded first
            // into the message's state.
            message.setState(Message.buildSate(type, state, errorMsg, extraInfo));
            message.setUuid(uuid);
            message.setTimestamp(timestamp);
            message.setSender(IDFactory.makeId(from));
            message.setReceiver(IDFactory.makeId(toUid));
            message.setAppExtra(app_extra);
            message.setKvExtra(kv_extra);

            message.setContent(content);
            message.setStoreStrategy(storeStrategy);
            message.setPushContent(pushContent);
            // The message is stored only after every field is set. getMessage returns null before
            // unmarshall has run and the complete message after it.
            this.message = message;
        }

        public Message getMessage() {
            return message;
        }
    }

}
