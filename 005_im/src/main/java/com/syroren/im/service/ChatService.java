/*
 * Chat messaging contract. Factory methods build content objects and wrap them in messages. send
 * and sendMessage dispatch a message and report the outcome through a completion. Three listener
 * kinds observe traffic, and two of them are deprecated. MessageServiceListener is the listener
 * without deprecation: it receives every incoming message, every state change and content
 * progress.
 */
package com.syroren.im.service;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syroren.im.HMR;
import com.syroren.im.model.chat.AppContent;
import com.syroren.im.model.chat.Content;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.chat.MessageOptions;
import com.syroren.im.model.chat.contents.Audio;
import com.syroren.im.model.chat.contents.CustomContent;
import com.syroren.im.model.chat.contents.Image;
import com.syroren.im.model.chat.contents.Text;
import com.syroren.im.model.chat.contents.Video;
import com.syroren.im.model.chat.store.MessageStoreStrategy;
import com.syroren.im.model.id.Identifiable;

public interface ChatService {

    /**
     * Deprecated per-message state callback. It receives the state the message has after the
     * change.
     */
    interface StateListener {
        @Deprecated
        void onUpdateMessageState(@NonNull Message message, @NonNull Message.State state);
    }

    @Deprecated
    interface MessageListener {
        @Deprecated
        void beforeSendingMessage(@NonNull Message message);

        @Deprecated
        void afterSendingMessage(@NonNull Message message);

        @Deprecated
        void beforeReceivingMessage(@NonNull Message message);

        @Deprecated
        void afterReceivingMessage(@NonNull Message message);
    }

    /**
     * Each callback gets only the message, so a listener reads the new state or progress from the
     * message itself, for example through getState.
     */
    interface MessageServiceListener {
        void onMessageReceived(@NonNull Message message);

        void onMessageStateUpdated(@NonNull Message message);

        void onContentProgressUpdated(@NonNull Message message);
    }

    /**
     * The completion may be null here. sendMessage instead also takes options.
     */
    void send(@NonNull Message message, @Nullable HMR.Completion completion);

    Text createText(String content);

    Image createImage(@NonNull String path, int width, int height);

    Audio createAudio(@NonNull String path, int duration);

    /**
     * Size is a long while duration is an int. Both paths must not be null.
     */
    Video createVideo(@NonNull String path,
                      long size,
                      int width, int height,
                      int duration, @NonNull String thumbnailPath,
                      int thumbnailWidth, int thumbnailHeight);

    /**
     * The content is raw bytes paired with an integer type code chosen by the caller.
     */
    AppContent createAppContent(int appContentType, byte[] content);

    CustomContent createCustomContent(byte[] extraContent);

    /**
     * The receiver and content must not be null. The three-argument form also fixes how the
     * message is stored.
     */
    Message createMessage(@NonNull Identifiable receiver,
                                @NonNull Content chatContent);

    Message createMessage(@NonNull Identifiable receiver,
                                @NonNull Content chatContent,
                                @NonNull MessageStoreStrategy storeStrategy);

    void sendMessage(@NonNull Message message,
                     MessageOptions options,
                     HMR.Completion completion);

    void addMessageServiceListener(MessageServiceListener listener);

    void removeMessageServiceListener(MessageServiceListener listener);

    /**
     * The conversation may be null, while the listener must not be null.
     */
    void addMessageListener(@Nullable Identifiable conversation, @NonNull MessageListener listener);

    void removeMessageListener(@Nullable Identifiable conversation, @NonNull MessageListener listener);

    /**
     * The message may be null, while the listener must not be null.
     */
    void addStateListener(@Nullable Message message, @NonNull StateListener listener);

    void removeStateListener(@Nullable Message message, @NonNull StateListener listener);

}
