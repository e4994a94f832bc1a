/*
 * Turns SDK requests into byte payloads for the native core: setup, login and logout, token
 * refresh, logging, fetch strategy, return-code reports, online status and message sends. Each
 * EventBase subclass stores its code and arguments in its constructor. Its marshall pushes them
 * through Marshallable into the buffer set by HPmarshall, then returns super.marshall. HPmarshall
 * must therefore supply a buffer before marshall runs, or the first push fails on a null buffer.
 * Options enter only through isDelegateMode, which treats missing options as false.
 */
package com.syroren.im._internals.bridge.helper;

import com.syroren.im.HMR;
import com.syroren.im._internals.ChatServiceImpl;
import com.syroren.im._internals.bridge.marshall.Marshallable;
import com.syroren.im._internals.bridge.marshall.MshBuffer;
import com.syroren.im.model.chat.AppContent;
import com.syroren.im.model.chat.Content;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.chat.MessageOptions;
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
import com.syroren.im.model.message.P2PMessageOptions;
import com.syroren.im.model.message.TextMessage;
import com.syroren.im.model.option.FetchStrategy;
import com.syroren.im.model.option.HummerOptions;

import java.util.Set;

/**
 * Events sent to the native core through HummerNative. Each marshall pushes its fields in the
 * layout given in the comment above the class (notation of Marshallable); the core reads them in
 * the same order. HummerOptions are sent as their delegate-mode flag only; message options are
 * not sent.
 */
public class HummerEvent {
    /**
     * event() returns these numbers, and the core uses them to pick a decoder. Codes 1-15 run in
     * sequence, while the byte-token refresh uses 205.
     */
    public static final int EVENT_INIT_SDK = 1;
    public static final int EVENT_LOGIN_BYTE = 2;
    public static final int EVENT_LOGOUT = 3;
    public static final int EVENT_REFRESH_TOKEN = 4;
    public static final int EVENT_LOG_TEXT = 5;
    public static final int EVENT_LOG_FILE_PATH = 6;
    public static final int EVENT_LOG_SET_LEVEL = 7;
    public static final int EVENT_LOG_DISABLE_CONSOLE = 8;
    public static final int EVENT_UPLOAD_LOG = 9;
    public static final int EVENT_SET_FETCH_STRATEGY = 10;
    public static final int EVENT_REPORT_RETURN_CODE = 11;
    public static final int EVENT_SENT_P2P_MESSAGE = 12;
    public static final int EVENT_FETCH_USER_ONLINE_STATUS = 13;
    public static final int EVENT_SEND_MESSAGE = 14;
    public static final int EVENT_SEND_MESSAGE_WITH_OPTIONS = 15;
    public static final int EVENT_REFRESH_BYTE_TOKEN = 205;

    /**
     * Subclasses set the public event field in their constructor. event() returns it unchanged.
     */
    public static class EventBase extends Marshallable {
        public int event;

        public int event() {
            return event;
        }

        /**
         * setBuffer and marshall are bound together here, because the push methods write to the
         * buffer setBuffer installs.
         */
        public byte[] HPmarshall(MshBuffer buffer) {
            setBuffer(buffer);
            return marshall();
        }
    }

    /**
     * A null options object yields false, so the login and refresh events accept null options and
     * still write one bool byte.
     */
    private static boolean isDelegateMode(HummerOptions options) {
        return options != null && options.getIsDelegateMode();
    }

    // 1: i64 appId, s16 version, bool isDelegateMode
    public static class EventInitSdk extends EventBase {
        private final long appId;
        private final String version;
        private final boolean isDelegateMode;

        public EventInitSdk(long appId, String version, boolean isDelegateMode) {
            event = EVENT_INIT_SDK;
            this.appId = appId;
            this.version = version;
            this.isDelegateMode = isDelegateMode;
        }

        @Override
        public byte[] marshall() {
            // The push order must match the layout comment exactly, because the core reads fields
            // by position and has no tags.
            pushInt64(appId);
            pushString16(version);
            pushBool(isDelegateMode);
            return super.marshall();
        }
    }

    // 2: i64 reqId, i64 uid, s16 region, b32 token, bool isDelegateMode
    public static class EventLoginByte extends EventBase {
        private final long reqId;
        private final long uid;
        private final String region;
        private final byte[] token;
        private final HummerOptions options;

        public EventLoginByte(long reqId, long uid, String region, byte[] token, HummerOptions options) {
            event = EVENT_LOGIN_BYTE;
            this.reqId = reqId;
            this.uid = uid;
            this.region = region;
            this.token = token;
            this.options = options;
        }

        @Override
        public byte[] marshall() {
            pushInt64(reqId);
            pushInt64(uid);
            pushString16(region);
            // A null token is written as a 4-byte zero length and no data.
            pushBytes32(token);
            // This is a single byte: 1 when delegate mode is on, 0 when options are null or the
            // flag is off.
            pushBool(isDelegateMode(options));
            return super.marshall();
        }
    }

    // 3: i64 reqId
    public static class EventLogout extends EventBase {
        private final long reqId;

        public EventLogout(long reqId) {
            event = EVENT_LOGOUT;
            this.reqId = reqId;
        }

        @Override
        public byte[] marshall() {
            pushInt64(reqId);
            return super.marshall();
        }
    }

    // 4 (202 when re-tagged): i64 reqId, s32 token (UTF-8), bool isDelegateMode
    public static class EventRefreshToken extends EventBase {
        private final long reqId;
        private final String token;
        private final HummerOptions options;

        public EventRefreshToken(long reqId, String token, HummerOptions options) {
            event = EVENT_REFRESH_TOKEN;
            this.reqId = reqId;
            this.token = token;
            this.options = options;
        }

        @Override
        public byte[] marshall() {
            pushInt64(reqId);
            // This token is a String encoded to UTF-8 with a 32-bit length. EventRefreshByteToken
            // sends raw bytes in the same slot.
            pushString32(token, "UTF-8");
            pushBool(isDelegateMode(options));
            return super.marshall();
        }
    }

    // 205: i64 reqId, b32 token, bool isDelegateMode
    public static class EventRefreshByteToken extends EventBase {
        private final long reqId;
        private final byte[] token;
        private final HummerOptions options;

        public EventRefreshByteToken(long reqId, byte[] token, HummerOptions options) {
            event = EVENT_REFRESH_BYTE_TOKEN;
            this.reqId = reqId;
            this.token = token;
            this.options = options;
        }

        @Override
        public byte[] marshall() {
            pushInt64(reqId);
            pushBytes32(token);
            pushBool(isDelegateMode(options));
            return super.marshall();
        }
    }

    // 5: i32 level, i32 module, s16 moduleName, s16 tag, s32 text (UTF-8)
    public static class EventLogText extends EventBase {
        private final int level;
        private final int module;
        private final String moduleName;
        private final String tag;
        private final String text;

        public EventLogText(int level, int module, String moduleName, String tag, String text) {
            event = EVENT_LOG_TEXT;
            this.level = level;
            this.module = module;
            this.moduleName = moduleName;
            this.tag = tag;
            this.text = text;
        }

        @Override
        public byte[] marshall() {
            pushInt(level);
            pushInt(module);
            pushString16(moduleName);
            pushString16(tag);
            // An s16 length is written as a 16-bit count, so s16 fields fit at most 65535 UTF-8
            // bytes. The free-form text uses a 32-bit length.
            pushString32(text, "UTF-8");
            return super.marshall();
        }
    }

    // 6: s16 path
    public static class EventLogFilePath extends EventBase {
        private final String path;

        public EventLogFilePath(String path) {
            event = EVENT_LOG_FILE_PATH;
            this.path = path;
        }

        @Override
        public byte[] marshall() {
            // A null path is written as a zero length, the same as an empty string.
            pushString16(path);
            return super.marshall();
        }
    }

    // 7: i32 level
    public static class EventLogSetLevel extends EventBase {
        private final int level;

        public EventLogSetLevel(int level) {
            event = EVENT_LOG_SET_LEVEL;
            this.level = level;
        }

        @Override
        public byte[] marshall() {
            // The level is passed through as a raw int with no range check.
            pushInt(level);
            return super.marshall();
        }
    }

    // 8 (110/111 when re-tagged): bool flag
    public static class EventLogDisableConsole extends EventBase {
        private final boolean flag;

        public EventLogDisableConsole(boolean flag) {
            event = EVENT_LOG_DISABLE_CONSOLE;
            this.flag = flag;
        }

        @Override
        public byte[] marshall() {
            // The flag is written as one byte, 1 for true and 0 for false.
            pushBool(flag);
            return super.marshall();
        }
    }

    // 9: s16 extra
    public static class EventUploadLog extends EventBase {
        private final String extra;

        public EventUploadLog(String extra) {
            event = EVENT_UPLOAD_LOG;
            this.extra = extra;
        }

        @Override
        public byte[] marshall() {
            pushString16(extra);
            return super.marshall();
        }
    }

    // 10: s16 strategy (its toString; "" for null)
    public static class EventSetFetchStrategy extends EventBase {
        private final FetchStrategy strategy;

        public EventSetFetchStrategy(FetchStrategy strategy) {
            event = EVENT_SET_FETCH_STRATEGY;
            this.strategy = strategy;
        }

        @Override
        public byte[] marshall() {
            // A null strategy becomes "", which is written as just the two zero length bytes.
            pushString16(strategy == null ? "" : strategy.toString());
            return super.marshall();
        }
    }

    // 11: s16 funcName, i64 rtt, i32 code
    public static class EventReportReturnCode extends EventBase {
        private final String funcName;
        private final long rtt;
        private final int code;

        public EventReportReturnCode(String funcName, long rtt, int code) {
            event = EVENT_REPORT_RETURN_CODE;
            this.funcName = funcName;
            this.rtt = rtt;
            this.code = code;
        }

        @Override
        public byte[] marshall() {
            // The field order is name, then the 8-byte rtt, then the 4-byte code, matching the
            // layout.
            pushString16(funcName);
            pushInt64(rtt);
            pushInt(code);
            return super.marshall();
        }
    }

    // 12: i64 reqId, i64 receiverUid, s16 uuid, i64 ts, i32 msgType, map<S,S> extra, then s32 text
    // only for a TextMessage (as 186 echoes it); options are not sent
    public static class EventSentP2PMessage extends EventBase {
        private final long reqId;
        private final User receiver;
        private final BaseMessage message;

        public EventSentP2PMessage(long reqId, User receiver, P2PMessageOptions options, BaseMessage message) {
            event = EVENT_SENT_P2P_MESSAGE;
            this.reqId = reqId;
            this.receiver = receiver;
            this.message = message;
        }

        @Override
        public byte[] marshall() {
            pushInt64(reqId);
            // Both the receiver and the message are dereferenced, so neither may be null.
            pushInt64(receiver.getId());
            pushString16(message.getUuid());
            pushInt64(message.getTimestamp());
            pushInt(message.getMessageType().getType());
            // A null extra map is written as count 0. Otherwise each entry is written as two s16
            // strings.
            pushMap(message.getExtra(), String.class);
            // Other message types end right after the map, so the payload length depends on the
            // runtime type.
            if (message instanceof TextMessage) {
                pushString32(((TextMessage) message).getText(), "UTF-8");
            }
            return super.marshall();
        }
    }

    // 13: i64 reqId, i32 n, n x i64 uid
    public static class EventFetchUserOnlineStatus extends EventBase {
        private final long reqId;
        private final Set<User> users;

        public EventFetchUserOnlineStatus(long reqId, Set<User> users) {
            event = EVENT_FETCH_USER_ONLINE_STATUS;
            this.reqId = reqId;
            this.users = users;
        }

        @Override
        public byte[] marshall() {
            pushInt64(reqId);
            // The count comes first so the reader knows how many ids follow. For 3 users that is 4
            // + 24 bytes after the reqId. Ids are written in the set's iteration order. An empty
            // set writes count 0 and nothing more.
            pushInt(users.size());
            for (User user : users) {
                pushInt64(user.getId());
            }
            return super.marshall();
        }
    }

    // 14: i64 reqId, s16 uuid, s32 data (UTF-8), s16 appExtra, map<S,S> kvExtra, i32 msgType,
    // i64 userId, u32 roomId
    public static class EventSendMessage extends EventBase {
        private final long reqId;
        private final ChatServiceImpl.MessagePacket packet;

        public EventSendMessage(long reqId, ChatServiceImpl.MessagePacket packet) {
            event = EVENT_SEND_MESSAGE;
            this.reqId = reqId;
            this.packet = packet;
        }

        @Override
        public byte[] marshall() {
            pushInt64(reqId);
            pushString16(packet.getUuid());
            // The data uses a 32-bit length, unlike uuid and appExtra, which use s16.
            pushString32(packet.getData(), "UTF-8");
            pushString16(packet.getExtra());
            pushMap(packet.getKvExtra(), String.class);
            pushInt(packet.getMsgType());
            pushInt64(packet.getUserId());
            // The cast keeps the low 32 bits, which the core reads as u32. A roomId of 3000000000
            // becomes the int -1294967296, which has the same bits. Values above 4294967295 lose
            // their high bits.
            pushInt((int) packet.getRoomId());
            return super.marshall();
        }
    }

    // 15: i64 reqId, s16 uuid, i64 ts, s16 from, s16 to, s16 appExtra, map<S,S> kvExtra,
    // i32 contentType + content fields (0 s32 text; 1 s16 url, s16 thumbUrl, i32 w, i32 h;
    // 3 s16 url, i32 duration; 4 s16 url, i32 size, i32 w, i32 h, i32 duration, s16 coverUrl,
    // s16 coverThumbUrl, i32 coverW, i32 coverH; 5 b32; >=10000 b32; -1 nothing),
    // bool squeeze, bool persistent, bool count, bool offline,
    // s32 pushTitle, s32 pushContent, s32 pushIconUrl, b32 pushPayload; options are not sent
    public static class EventSendMessageWithOptions extends EventBase {
        private final long reqId;
        private final Message message;

        public EventSendMessageWithOptions(long reqId, Message message, MessageOptions options) {
            event = EVENT_SEND_MESSAGE_WITH_OPTIONS;
            this.reqId = reqId;
            this.message = message;
        }

        @Override
        public byte[] marshall() {
            pushInt64(reqId);
            pushString16(message.getUuid());
            pushInt64(message.getTimestamp());
            // The sender is never set on an outgoing message, so it is always the current user.
            pushString16(IDFactory.makeString(HMR.getMe()));
            // The receiver goes out as its IDFactory string form, not as a numeric uid.
            pushString16(IDFactory.makeString(message.getReceiver()));
            pushString16(message.getAppExtra());
            pushMap(message.getKvExtra(), String.class);
            // The content tag and its fields come before the store flags, so the core must decode
            // the content to find where the flags start.
            pushContent(message.getContent());

            // The strategy is dereferenced without a check, so a message must carry one.
            MessageStoreStrategy strategy = message.getStoreStrategy();
            // These four bools fill the layout's squeeze, persistent, count and offline slots in
            // that order. Swapping lines would silently mix them up.
            pushBool(strategy.isLastMessage());
            pushBool(strategy.isLocalHistoryMessage());
            pushBool(strategy.isUnreadCount());
            pushBool(strategy.isOffline());

            // A null push content writes four zero lengths, 16 bytes in all, so the core still
            // reads the same four fields.
            PushContent push = message.getPushContent();
            // Each of these three strings is UTF-8 with a 32-bit length, and a null field inside a
            // present PushContent also becomes length 0.
            pushString32(push == null ? null : push.getTitle(), "UTF-8");
            pushString32(push == null ? null : push.getContent(), "UTF-8");
            pushString32(push == null ? null : push.getIconUrl(), "UTF-8");
            pushBytes32(push == null ? null : push.getPayload());
            return super.marshall();
        }

        /**
         * Checks run top to bottom and the first matching type wins. Tag 2 is never written.
         * AppContent writes its own getType value as the tag, unchanged.
         */
        private void pushContent(Content content) {
            if (content instanceof Text) {
                pushInt(0);
                pushString32(((Text) content).getText(), "UTF-8");
            } else if (content instanceof Image) {
                Image image = (Image) content;
                pushInt(1);
                pushString16(image.getUrl());
                pushString16(image.getThumbUrl());
                pushInt(image.getWidth());
                pushInt(image.getHeight());
            } else if (content instanceof Audio) {
                Audio audio = (Audio) content;
                pushInt(3);
                pushString16(audio.getUrl());
                pushInt(audio.getDuration());
            } else if (content instanceof Video) {
                Video video = (Video) content;
                pushInt(4);
                pushString16(video.getUrl());
                // The long size is cast to int, keeping the low 32 bits. For example, 5000000000
                // is written as 705032704.
                pushInt((int) video.getSize());
                pushInt(video.getWidth());
                pushInt(video.getHeight());
                pushInt(video.getDuration());
                pushString16(video.getCoverUrl());
                pushString16(video.getCoverThumbUrl());
                pushInt(video.getCoverWidth());
                pushInt(video.getCoverHeight());
            } else if (content instanceof CustomContent) {
                pushInt(5);
                // The custom data is written as raw bytes with a 32-bit length, and null data
                // becomes length 0.
                pushBytes32(((CustomContent) content).getData());
            } else if (content instanceof AppContent) {
                pushInt(((AppContent) content).getType());
                // The tag comes from the content itself, and its data is written as b32, the same
                // as tag 5.
                pushBytes32(((AppContent) content).getData());
            } else {
                // Null content also lands here, since instanceof is false for null. The tag -1 is
                // written with no fields after it.
                pushInt(-1);
            }
        }
    }
}
