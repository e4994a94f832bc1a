/*
 * Entry points for channel requests. Each static method wraps its arguments, including the
 * caller's request id, in the matching ChannelEvent and passes it to HummerNative.sdkProcess. Null
 * channel ids and types are tolerated because the event constructors replace them with defaults.
 */
package com.syroren.im.channel._internals.helper;

import com.syroren.im._internals.bridge.helper.HummerNative;
import com.syroren.im.channel.model.ChannelId;
import com.syroren.im.channel.model.ChannelJoiningOptions;
import com.syroren.im.channel.model.ChannelType;
import com.syroren.im.channel.model.message.P2CMessageOptions;
import com.syroren.im.model.message.BaseMessage;

public class ChannelNative {
    public static void joinChannel(long requestId, ChannelId channelId, ChannelType type,
                                   ChannelJoiningOptions options) {
        HummerNative.sdkProcess(new ChannelEvent.EventJoinChannel(requestId, channelId, type,
                options));
    }

    public static void leaveChannel(long requestId, ChannelId channelId, ChannelType type) {
        HummerNative.sdkProcess(new ChannelEvent.EventLeaveChannel(requestId, channelId, type));
    }

    /**
     * The message must not be null, because the event's marshall reads its uuid, timestamp, type
     * and extras.
     */
    public static void sendP2CMessage(long requestId, ChannelId channelId,
                                            BaseMessage message, P2CMessageOptions options) {
        HummerNative.sdkProcess(new ChannelEvent.EventSendP2CMessage(requestId, channelId, message,
                options));
    }
}
