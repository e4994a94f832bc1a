package com.syroren.im.signal;

import android.support.annotation.NonNull;

import com.syroren.im.HMR;
import com.syroren.im.model.Channel;
import com.syroren.im.model.channel.CSMessage;
import com.syroren.im.model.channel.SendingOptions;
import com.syroren.im.model.id.User;

/**
 * A signal service for sending cross platform message
 */
public interface SignalService {

    /**
     * Query if online for user
     *
     * @param completion result online, or an error unless {@link HMR.State#Opened} and not anonymous
     * @param user       who you want to query
     */
    void queryOnlineStatusForUser(final User user, final HMR.CompletionArg<Boolean> completion);

    /**
     * broadcast message to all members in the channel
     *
     * @param message the CSMessage instance
     * @param options options
     */
    void sendBroadcast(@NonNull final Channel channel, @NonNull final CSMessage message, @NonNull final SendingOptions options,
                       @NonNull final HMR.Completion completion);

    /**
     * sendMessage to online user
     *
     * @param options options
     */
    void sendMessage(@NonNull final CSMessage message, @NonNull final User toUser, @NonNull final SendingOptions options,
                     @NonNull final HMR.Completion completion);


    /**
     * listen on message came
     *
     * @param listener one of listener
     */
    void addMessageListener(MessageListener listener);

    /**
     * remove listener message listener
     *
     * @param listener one of listener
     */
    void removeMessageListener(MessageListener listener);

    /**
     * Both callbacks run on DispatchQueue.main in SignalServiceImpl. The overload without a
     * channel is used when no channel name is known: P2P signal messages, private MQ sources, or a
     * broadcast topic with fewer than two "/" segments. The overload with a channel is used for
     * broadcasts whose topic yields a name, and for messages from shared MQ sources.
     */
    interface MessageListener {

        /**
         * One message is coming for publish message
         *
         * @param message       coming message
         * @param announcedUser message is publish by this user
         */
        void onReceivedMessage(CSMessage message, final User announcedUser);

        /**
         * message is coming form one channel and one user
         *
         * @param channel       coming channel
         * @param message       coming message
         * @param publishedUser message is publish by this user
         */
        void onReceivedMessage(Channel channel, CSMessage message, final User publishedUser);
    }
}
