/*
 * Declares the conversation API of the HMR service. It lists conversations and looks them up by
 * target, and it creates, adds, removes and updates conversations. It also stores, fetches and
 * removes their messages, with most operations reporting through a completion. The two listener
 * interfaces have empty default methods, so an implementer overrides only the events it needs.
 * Message listeners are registered with a conversation argument that may be null.
 */
package com.syroren.im.conversation;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syroren.im.HMR;
import com.syroren.im.id.Group;
import com.syroren.im.id.Identifiable;
import com.syroren.im.services.chat.ChatMessage;
import com.syroren.im.shared.completion.Completion;
import com.syroren.im.shared.completion.CompletionArg;

import java.util.List;

public interface ConversationService extends HMR.Service {

    interface ConversationListener {
        default void onAddConversation(@NonNull Conversation conversation) {
        }

        default void onRemoveConversation(@NonNull Conversation conversation) {
        }

        default void onUpdateConversation(@NonNull Conversation conversation) {
        }

        /**
         * Reports several conversations in one call, unlike the single-conversation events above.
         */
        default void onUpdateConversations(@NonNull List<Conversation> conversations) {
        }
    }

    interface MessageListener {
        default void beforeAddingMessage(Conversation conversation, HMR.Message newAddMessage) {
        }

        default void afterAddingMessage(Conversation conversation, HMR.Message newAddMessage) {
        }

        default void beforeRemovingMessages(Conversation conversation, List<HMR.Message> willRemoveMessages) {
        }

        default void afterRemovingMessages(Conversation conversation, List<HMR.Message> hasRemovedMessages) {
        }

        default void onClearMessages(Conversation conversation) {
        }

        default void onUpdateMessage(Conversation conversation, HMR.Message updatedMessage) {
        }
    }

    /**
     * Picks the other side of a message: the receiver when the sender is the current user or the
     * receiver is a group, otherwise the sender. For example, a group message sent by another user
     * yields the group, not that user.
     */
    static Identifiable targetFromMessage(@NonNull ChatMessage message) {
        if (Identifiable.equals(message.getSender(), HMR.getMe()))
            return message.getReceiver();
        if (message.getReceiver() instanceof Group)
            return message.getReceiver();
        return message.getSender();
    }

    List<Conversation> allConversations();

    Conversation getConversation(@NonNull Identifiable target);

    /**
     * createConversation hands back the new Conversation through its CompletionArg, while
     * addConversation takes an existing Conversation object.
     */
    void createConversation(@NonNull Identifiable newOne, @NonNull CompletionArg<Conversation> completion);

    void addConversation(@NonNull Conversation target, @Nullable Completion completion);

    void removeConversation(@NonNull Conversation target, @Nullable Completion completion);

    void updateConversation(@NonNull Conversation conversation, @NonNull Completion completion);

    /**
     * The completion here may be null, unlike those of createConversation and updateConversation,
     * which are non-null.
     */
    void addOrUpdateMessage(@NonNull HMR.Message message, @NonNull Conversation conversation, @Nullable Completion completion);

    void fetchMessages(@NonNull Conversation conversation, @NonNull FetchingClauses clauses, @Nullable CompletionArg<List<HMR.Message>> completion);

    void removeMessages(@NonNull Conversation conversation, @NonNull RemovingClauses clauses, @Nullable Completion completion);

    void addConversationListener(@NonNull ConversationListener listener);

    void removeConversationListener(@NonNull ConversationListener listener);

    void addMessageListener(@NonNull MessageListener listener, @Nullable Conversation conversation);

    void removeMessageListener(@NonNull MessageListener listener, @Nullable Conversation conversation);
}
