package com.syroren.im.channel;

import androidx.annotation.NonNull;

import com.syroren.im.HMR;
import com.syroren.im.channel._internals.ChannelManager;
import com.syroren.im.channel.model.ChannelId;
import com.syroren.im.channel.model.ChannelJoiningOptions;
import com.syroren.im.channel.model.ChannelType;
import com.syroren.im.channel.model.message.P2CMessageOptions;
import com.syroren.im.model.id.User;
import com.syroren.im.model.message.BaseMessage;
import com.syroren.im.model.message.TextMessage;

/**
 * Public entry point for channel join, leave and point-to-channel messaging; results come back
 * through each call's completion.
 */
public abstract class ChannelService {

    public interface ChannelEventListener {
        /**
         * Called only for incoming P2C messages that are TextMessage; other message types reach no
         * listener.
         */
        void onP2CTextMessageReceived(ChannelId channelId, User user, TextMessage message);
    }

    protected ChannelService() {

    }

    /**
     * Instances come from ChannelManager.createInstance; obtain them here rather than constructing
     * one.
     */
    public static ChannelService getInstance() {
        return ChannelManager.createInstance();
    }

    /**
     * Overload without a type; the implementation joins as ChannelType.Channel.
     */
    public abstract void joinChannel(@NonNull ChannelId channelId, ChannelJoiningOptions option,
            HMR.Completion completion);

    public abstract void leaveChannel(@NonNull ChannelId channelId, HMR.Completion completion);

    /**
     * Join a channel.
     *
     * @param channelId channel id.
     * @param channelType channel type.
     * @param options channel joining options.
     * @param completion regarding the result of join.
     */
    public abstract void joinChannel(@NonNull ChannelId channelId,
            @NonNull ChannelType channelType, ChannelJoiningOptions options,
            HMR.Completion completion);

    /**
     * Leave a channel.
     *
     * @param channelId channel id.
     * @param channelType channel type.
     * @param completion regarding the result of leave.
     */
    public abstract void leaveChannel(@NonNull ChannelId channelId,
            @NonNull ChannelType channelType, HMR.Completion completion);

    /**
     * Send a P2C (Point To Channel) message.
     *
     * @param channelId channel id.
     * @param baseMessage message to be sent.
     * @param options P2C message options.
     * @param completion regarding the result of sending message.
     */
    public abstract void sendP2CMessage(@NonNull ChannelId channelId,
            @NonNull BaseMessage baseMessage, P2CMessageOptions options,
            HMR.Completion completion);

    public abstract void addChannelEventListener(ChannelEventListener channelEventListener);

    public abstract void removeChannelEventListener(ChannelEventListener channelEventListener);
}
