/*
 * Decodes the notification that delivers another user's channel message into an
 * OnP2CMessageReceived value, and declares the numeric codes for the channel notifications. The
 * decoder calls the base class unmarshall, pops the fields in a fixed order, and hands the result
 * to setNotification.
 */
package com.syroren.im.channel._internals.helper;

import com.syroren.im._internals.bridge.helper.HummerNotification;
import com.syroren.im._internals.message.TextMessageImpl;
import com.syroren.im.channel.model.ChannelId;
import com.syroren.im.model.id.User;
import com.syroren.im.model.message.BaseMessage;
import com.syroren.im.model.message.MessageType;

import java.util.Map;

public class ChannelNotification {
    public static final int NOTIFY_ON_P2C_MESSAGE_RECEIVED = 761;

    public static final int NOTIFY_ON_JOIN_CHANNEL = 801;
    public static final int NOTIFY_ON_LEAVE_CHANNEL = 802;
    public static final int NOTIFY_ON_SEND_P2C_MESSAGE = 803;

    public static class NotifyOnP2CMessageReceived extends HummerNotification.NotifyBase<OnP2CMessageReceived> {
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            // Fields are read in this order: channel identity, region, sender user id, message
            // uuid, timestamp, type code and extras. Changing the order misaligns every field that
            // follows.
            String id = popString16UTF8();
            String region = popString16UTF8();

            long userId = popInt64();

            String uuid = popString16UTF8();
            long ts = popInt64();
            int msgType = popInt();
            Map<String, String> extra = popMap(String.class, String.class);
            // Only text messages are rebuilt. For any other type code the message stays null and
            // no further payload is read, so callers of getBaseMessage must handle null.
            BaseMessage message = null;
            if(msgType == MessageType.TEXT.getType()) {
                String text = popString32("UTF-8");
                message = new TextMessageImpl(uuid, ts, text);
                message.setExtra(extra);
            }

            setNotification(new OnP2CMessageReceived(new ChannelId(id, region), new User(userId),
                    message));
        }
    }

    public static class OnP2CMessageReceived {
        private ChannelId channelId;
        private User user;
        private BaseMessage baseMessage;

        public OnP2CMessageReceived(ChannelId channelId, User user, BaseMessage baseMessage) {
            this.channelId = channelId;
            this.user = user;
            this.baseMessage = baseMessage;
        }

        public ChannelId getChannelId() {
            return channelId;
        }

        public User getUser() {
            return user;
        }

        public BaseMessage getBaseMessage() {
            return baseMessage;
        }
    }

}
