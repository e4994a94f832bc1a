/*
 * Builds the binary request events that the channel helper passes to the native layer to join a
 * channel, leave it, or send it a message. Each event class sets its numeric event code in the
 * constructor and keeps the arguments. In marshall it pushes them in a fixed order and then calls
 * the base class marshall, so the push order is the encoded field layout.
 */
package com.syroren.im.channel._internals.helper;

import com.syroren.im._internals.bridge.helper.HummerEvent;
import com.syroren.im.channel.model.ChannelId;
import com.syroren.im.channel.model.ChannelJoiningOptions;
import com.syroren.im.channel.model.ChannelType;
import com.syroren.im.channel.model.message.P2CMessageOptions;
import com.syroren.im.model.message.BaseMessage;
import com.syroren.im.model.message.TextMessage;

public class ChannelEvent {
    /**
     * Codes that the three constructors below assign to the event field, one per kind of request.
     */
    private static final int EVENT_CHANNEL_JOIN_CHANNEL = 601;
    private static final int EVENT_CHANNEL_LEAVE_CHANNEL = 602;
    private static final int EVENT_CHANNEL_SEND_P2C_MESSAGE = 603;

    public static class EventJoinChannel extends HummerEvent.EventBase {
        private long requestId;
        private ChannelId channelId;
        private ChannelJoiningOptions options;
        private ChannelType cType;

        public EventJoinChannel(long requestId, ChannelId channelId, ChannelType type,
                                ChannelJoiningOptions options) {
            event = EVENT_CHANNEL_JOIN_CHANNEL;
            this.requestId = requestId;
            // A null channel id is replaced by one built from empty strings, so marshall can read
            // identity and region without a null check. A null type falls back to
            // ChannelType.Channel, and the leave event applies the same defaults.
            this.channelId = channelId == null? new ChannelId("", "") : channelId;
            this.options = options;
            cType = type == null? ChannelType.Channel : type;
        }

        @Override
        public byte[] marshall() {
            // Layout is the 64-bit request id, the channel identity, the region, and then the
            // channel type as an int. The leave event writes the same layout.
            pushInt64(requestId);
            pushString16(channelId.getIdentity());
            pushString16(channelId.getRegion());
            pushInt(cType.getType());
            return super.marshall();
        }
    }

    public static class EventLeaveChannel extends HummerEvent.EventBase {
        private long requestId;
        private ChannelId channelId;
        private ChannelType cType;

        public EventLeaveChannel(long requestId, ChannelId channelId, ChannelType type) {
            event = EVENT_CHANNEL_LEAVE_CHANNEL;
            this.requestId = requestId;
            this.channelId = channelId == null? new ChannelId("", "") : channelId;
            cType = type == null? ChannelType.Channel : type;
        }

        @Override
        public byte[] marshall() {
            pushInt64(requestId);
            pushString16(channelId.getIdentity());
            pushString16(channelId.getRegion());
            pushInt(cType.getType());
            return super.marshall();
        }
    }

    public static class EventSendP2CMessage extends HummerEvent.EventBase {
        private long requestId;
        private ChannelId channelId;
        private BaseMessage message;
        private P2CMessageOptions options;

        public EventSendP2CMessage(long requestId, ChannelId channelId, BaseMessage message,
                                   P2CMessageOptions options) {
            event = EVENT_CHANNEL_SEND_P2C_MESSAGE;
            this.requestId = requestId;
            this.channelId = channelId == null? new ChannelId("", "") : channelId;
            this.message = message;
            this.options = options;
        }

        @Override
        public byte[] marshall() {
            // Layout is the request id, the channel identity and region, the message uuid,
            // timestamp, type code and extra map. A TextMessage then appends its text through
            // pushString32 in UTF-8, while other message kinds end after the map.
            pushInt64(requestId);
            pushString16(channelId.getIdentity());
            pushString16(channelId.getRegion());
            pushString16(message.getUuid());
            pushInt64(message.getTimestamp());
            pushInt(message.getMessageType().getType());
            pushMap(message.getExtra(), String.class);
            if(message instanceof TextMessage) {
                pushString32(((TextMessage)message).getText(), "UTF-8");
            }
            return super.marshall();
        }
    }
}
