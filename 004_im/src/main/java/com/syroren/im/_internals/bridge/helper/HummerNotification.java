/*
 * Integer notification codes in three numbered bands (100–108, 200–203 and 301–306), each declared
 * next to plain holder classes that carry the data of one notification. Every holder takes all its
 * values through the constructor and hands them back through getters. Only OnMessage also has
 * setters, for msgType, userId, roomId and data, so its values can change after it is built while
 * its message stays fixed. No code here links a code to a holder class or sends anything; the file
 * only defines the values and the shapes.
 */
package com.syroren.im._internals.bridge.helper;

import com.syroren.im.model.chat.Message;

import java.util.Map;

public class HummerNotification {

    /**
     * Codes 100 to 108 form the first band, all distinct; REFRESH_TOKEN is 104 and REFRESH_TOKEN_1
     * is 106, so they are separate codes that callers must not mix up.
     */
    public static final int NOTIFY_HUMMER_STATE_CHANGED   = 100;
    public static final int NOTIFY_HUMMER_KICKED          = 101;
    public static final int NOTIFY_HUMMER_TOKEN_EXPIRED   = 102;
    public static final int NOTIFY_HUMMER_LOGIN           = 103;
    public static final int NOTIFY_HUMMER_REFRESH_TOKEN   = 104;
    public static final int NOTIFY_HUMMER_LOGOUT          = 105;
    public static final int NOTIFY_HUMMER_REFRESH_TOKEN_1 = 106;
    public static final int NOTIFY_HUMMER_TOKEN_WILL_EXPIRED = 107;
    public static final int NOTIFY_HUMMER_LOG_WITH_LEVEL  = 108;

    /**
     * Holds an old and a new state as plain ints plus a reason text; nothing here checks that the
     * two states differ or that the reason is non-null.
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
     * Holds a log level and its text, both passed through exactly as given to the constructor.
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
     * Holds a numeric code and a description exactly as given; this holder adds no request id.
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
     * Holds the request id, the user id, a result code and its description for one login reply,
     * all fixed once built.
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
     * Carries the same request id, code and description shape as HummerLogout but no user id,
     * unlike HummerLogin.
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
     * Codes 200 to 203 form the second band, kept apart from the 100s and 300s so that values from
     * different bands never collide.
     */
    public static final int NOTIFY_REPORT_INIT = 200;
    public static final int NOTIFY_REPORT_AREA = 201;
    public static final int NOTIFY_REPORT_METRICS_RETURN_CODE = 202;
    public static final int NOTIFY_REPORT = 203;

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

    /**
     * Holds the area only as a raw int; no range is checked here.
     */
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
     * The getter for scode is spelled getSCode, so callers must use that exact name; code is a
     * String here, while the other holders use an int code.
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

    /**
     * Stores the given map reference itself, not a copy, so later changes the caller makes to that
     * map show through getData.
     */
    public static class Report {
        private String type;
        private Map<String, String> data;

        public Report(String type, Map<String, String> data) {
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

    /**
     * Codes 301 to 306 form the third band; the band starts at 301, so 300 is not one of these
     * codes.
     */
    public static final int NOTIFY_ON_SEND_MESSAGE = 301;
    public static final int NOTIFY_ON_BEFORE_SEND_MESSAGE  = 302;
    public static final int NOTIFY_ON_AFTER_SEND_MESSAGE = 303;
    public static final int NOTIFY_ON_BEFORE_RECEIVE_MESSAGE = 304;
    public static final int NOTIFY_ON_AFTER_RECEIVE_MESSAGE = 305;
    public static final int NOTIFY_ON_UPDATE_MESSAGE_STATE = 306;

    /**
     * The one holder with setters: msgType, userId, roomId and data can be changed after it is
     * built, while message has no setter.
     */
    public static class OnMessage {
        private Message message;
        private int msgType;
        private long userId;
        private long roomId;
        private String data;

        public OnMessage(Message message, int msgType, long userId, long roomId, String data) {
            this.message = message;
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

    /**
     * Carries a request id, result code and description together with the Message the result
     * belongs to.
     */
    public static class OnSendMessage {
        private long requestId;
        private int code;
        private String desc;
        private Message message;

        public OnSendMessage(long requestId, int code, String desc, Message message) {
            this.requestId = requestId;
            this.code = code;
            this.desc = desc;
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
    }

}
