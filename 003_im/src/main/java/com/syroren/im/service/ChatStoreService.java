/*
 * Declares the chat store's operations: listing and looking up chats; making, adding, updating and
 * removing them; storing, fetching and removing their messages; and setting priority and tags.
 * Read methods for chats return results directly, while the write and message operations take
 * completion callbacks instead of returning a value. A filter decides which messages are accepted
 * for insertion, and listener interfaces let callers observe changes to chats and messages.
 */
package com.syroren.im.service;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syroren.im.HMR;
import com.syroren.im.model.Chat;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.chat.store.FetchingClauses;
import com.syroren.im.model.chat.store.RemovingClauses;
import com.syroren.im.model.id.Identifiable;

import java.util.List;
import java.util.Set;

public interface ChatStoreService {
    /**
     * Returns chats directly, unlike the callback-based operations below.
     */
    List<Chat> getChats();
    List<Chat> getChatsByTag(@NonNull String tag);

    Chat getChat(@NonNull Identifiable id);

    /**
     * 已被makeChat替换
     */
    @Deprecated
    void createChat(@NonNull Identifiable id, @NonNull HMR.CompletionArg<Chat> result);

    void makeChat(@NonNull Identifiable id, @NonNull HMR.CompletionArg<Chat> result);
    void addChat(@NonNull Chat chat, @Nullable HMR.Completion result);
    void removeChat(@NonNull Chat chat, @Nullable HMR.Completion result);

    /**
     * Here the completion is NonNull, unlike most other write methods, so callers must always
     * supply one. The same holds for fetchMessagesByUuids.
     */
    void updateChat(@NonNull Chat chat, @NonNull HMR.Completion result);
    void resetUnread(@NonNull Chat chat, @Nullable HMR.Completion result);

    void addOrUpdateMessage(@NonNull Chat chat, @NonNull Message message, @Nullable HMR.Completion result);
    /**
     * The clauses object selects which messages are returned, and the list arrives through the
     * completion callback.
     */
    void fetchMessages(@NonNull Chat chat, @NonNull FetchingClauses clauses, @Nullable HMR.CompletionArg<List<Message>> result);
    void fetchMessagesByUuids(@NonNull Chat chat, @NonNull Set<String> uuids, @NonNull HMR.CompletionArg<List<Message>> result);
    void removeMessages(@NonNull Chat chat, @NonNull RemovingClauses clauses, @Nullable HMR.Completion result);


    /**
     * The interface declares no range for priority.
     */
    void setPriority(@NonNull Chat chat, int priority, @Nullable HMR.Completion result);

    void setTags(@NonNull Chat chat, @NonNull Set<String> tags, @Nullable HMR.Completion result);
    void addTags(@NonNull Chat chat, @NonNull Set<String> tags, @Nullable HMR.Completion result);
    void removeTags(@NonNull Chat chat, @NonNull Set<String> tags, @Nullable HMR.Completion result);

    /**
     * 设置消息过滤器，所有插入Message时都会调用接口判断是否需要过滤，
     * 过滤掉的消息不会插入，也不会触发回调
     */
    void setChatFilter(Filter filter);

    void addChatListener(@NonNull ChatListener listener);
    void removeChatListener(@NonNull ChatListener listener);

    /**
     * 对Chat的Message变化事件的监听
     * @param chat 如果为null，表示监听所有的Chat的消息变化事件
     */
    void addMessageListener(@Nullable Chat chat, @NonNull MessageListener listener);
    void removeMessageListener(@Nullable Chat chat, @NonNull MessageListener listener);

    /**
     * Returns true to keep a message; returning false drops it before it is stored.
     */
    interface Filter {
        boolean shouldAcceptMessage(Message message);
    }

    interface ChatListener {
        @Deprecated
        void afterCreatingChat(@NonNull Chat chat);
        void afterAddChat(@NonNull Chat chat);
        void beforeRemovingChat(@NonNull Chat chat);
        void afterUpdateChat(@NonNull Chat chat);
        void afterUpdateChats(@NonNull List<Chat> chats);
    }

    /**
     * Each callback receives the chat as well as the message, so one listener registered with a
     * null chat can tell which chat changed.
     */
    interface MessageListener {
        void afterAddingMessage(Chat chat, Message message);
        void afterUpdateMessage(Chat chat, Message message);
        /**
         * Removed messages are passed as a single list for the whole batch rather than one call
         * per message.
         */
        void beforeRemovingMessages(Chat chat, List<Message> messages);
        void afterClearMessages(Chat chat);
    }
}
