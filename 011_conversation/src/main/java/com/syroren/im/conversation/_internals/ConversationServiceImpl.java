/*
 * Keeps an in-memory map of conversations, keyed by target, in step with a database and with chat
 * traffic, and passes every change on to listeners. openService queues one database chain that
 * repairs the data, loads the conversations and marks leftover pending messages as failed. Only
 * after that does it register as a chat message listener and send a full list update. Each public
 * mutator first checks that a user is signed in, then runs a DBActions chain through DBService,
 * and changes the map and notifies listeners in the chain's final run step. The chat callbacks
 * ignore chat-room receivers, turn other messages into conversation entries and create
 * conversations on demand. Listener registration runs on HMRContext.work, while notifications are
 * delivered on DispatchQueue.main.
 */
package com.syroren.im.conversation._internals;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syroren.im.Error;
import com.syroren.im.HMR;
import com.syroren.im._internals.HMRContext;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im.conversation.Conversation;
import com.syroren.im.conversation.ConversationService;
import com.syroren.im.conversation.FetchingClauses;
import com.syroren.im.conversation.RemovingClauses;
import com.syroren.im.db.DBActions;
import com.syroren.im.db.DBService;
import com.syroren.im.id.ChatRoom;
import com.syroren.im.id.Identifiable;
import com.syroren.im.services.chat.ChatMessage;
import com.syroren.im.services.chat.ChatMessageStates;
import com.syroren.im.services.chat.ChatService;
import com.syroren.im.services.user.UserService;
import com.syroren.im.shared.DispatchQueue;
import com.syroren.im.shared.completion.Completion;
import com.syroren.im.shared.completion.CompletionArg;
import com.syroren.im.shared.completion.CompletionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ConversationServiceImpl
    implements ConversationService, ChatService.MessageListener {

    private final static String TAG = "ConversationService";

    @Override
    public Class[] staticDependencies() {
        return new Class[] { ChatService.class };
    }

    @Override
    public Class[] inherentDynamicDependencies() {
        return new Class[] { UserService.class, DBService.class };
    }

    @Override
    public Class[] plantingDynamicDependencies() {
        return new Class[] { ChatService.class };
    }

    @Override
    public void initService() {
    }

    @Override
    public void openService(@NonNull Completion completion) {
        // Puts every stored conversation bean into the map, replacing any entry with the same
        // target.
        DBActions loadConversations = new DBActions()
            .createTableIfNeeded(BeanConversation.class)
            .queryAll(BeanConversation.class, all -> {
                for (final BeanConversation bean : all) {
                    final Conversation conversation = BeanConversation.toConversation(bean);
                    this.conversations.put(conversation.getTarget(), conversation);
                }
            });

        // Pending rows are written in beforeSendingMessage and deleted in afterSendingMessage. Any
        // row still present here was never confirmed as sent, so it is marked Failed with error -1
        // and saved into its conversation, and then the whole pending table is emptied.
        DBActions resendPendingMessages = new DBActions()
            .createTableIfNeeded(BeanMessage.pendingConfig())
            .custom(new ActGetPendingChatMessages(pendingMsgs -> {
                Error failure = new Error(-1, "从异常中恢复", null);
                for (final ChatMessage pending : pendingMsgs) {
                    pending.setState(new ChatMessageStates.Failed(failure));
                    // This lookup needs the map to be loaded already, which the chain order below
                    // ensures. If this ran first, every lookup would return null and each pending
                    // message would be dropped without being saved.
                    final Conversation conversation = getConversation(ConversationService.targetFromMessage(pending));
                    // ChatMessage already failed, no need to await.
                    if (conversation != null) {
                        addOrUpdateMessage(pending, conversation, null);
                    }
                }
            }))
            .deleteAll(BeanMessage.pendingConfig());

        // Order matters: fix, load, recover pending messages, and only then subscribe to
        // ChatService and publish the full list, so that chat callbacks and listeners never see a
        // map that is only half loaded.
        DBActions dbActions = new DBActions()
            .custom(new ActFixConversationsIfNeeded())
            .custom(loadConversations)
            .custom(resendPendingMessages)
            .run("Hummer.Conversation.AddListener", () -> {
                ChatService cs = HMR.getService(ChatService.class);
                cs.addMessageListener(this);

                notifyUpdateConversations();
            });

        DBService dbs = HMR.getService(DBService.class);
        // The caller's completion is handed to DBService together with the whole chain.
        dbs.execute(dbActions, completion);
    }

    @Override
    public void closeService() {
        // Runs on the work queue, so it stays in order with the listener add and remove calls and
        // the chat callbacks posted there. Clearing first means listeners receive an empty list,
        // and notifyUpdateConversations blocks this thread until the main thread has delivered it.
        HMRContext.work.async(() -> {
            ChatService cs = HMR.getService(ChatService.class);
            cs.removeMessageListener(this);

            conversations.clear();
            notifyUpdateConversations();
        });
    }

    @Override
    public void createConversation(@NonNull Identifiable target, @NonNull CompletionArg<Conversation> completion) {
        // Error 1011 is the signed-out failure used by every mutator in this class.
        if (HMR.getMe() == null) {
            CompletionUtils.dispatchFailure(completion, new Error(1011, "Hummer not open"));
            return;
        }
        Conversation conversation = getConversation(target);
        // Creation goes through addConversation, whose completion is bridged so that the caller
        // receives the new Conversation on success.
        if (conversation == null) {
            final Conversation created = new Conversation(target, null);
            addConversation(
                created,
                new Completion()
                    .onSuccess(() -> CompletionUtils.dispatchSuccess(completion, created))
                    .onFailure(err -> CompletionUtils.dispatchFailure(completion, err))
            );
        } else {
            // A target already in the map fails with error 1002. addConversation repeats the same
            // check as a guard inside its chain, which covers a conversation that is added between
            // this check and the write.
            CompletionUtils.dispatchFailure(completion, new Error(1002, "会话已存在"));
        }
    }

    @Override
    @Nullable
    public Conversation getConversation(@NonNull Identifiable target) {
        // Returns null while signed out, even though the map is only cleared by closeService.
        if (HMR.getMe() == null) {
            return null;
        }
        return conversations.get(target);
    }

    @Override
    @NonNull
    public List<Conversation> allConversations() {
        if (HMR.getMe() == null) {
            return new ArrayList<>();
        }
        // Returns a snapshot copy, so callers can change the list without touching the map. The
        // order follows ConcurrentHashMap iteration and is unspecified.
        return new ArrayList<>(conversations.values());
    }

    @Override
    public void addConversation(@NonNull final Conversation conversation, @Nullable Completion completion) {
        if (HMR.getMe() == null) {
            CompletionUtils.dispatchFailure(completion, new Error(1011, "Hummer not open"));
            return;
        }

        final Identifiable target = conversation.getTarget();
        DBService dbs = HMR.getService(DBService.class);
        // The chain is guarded on the target already being present (error 1002). It then creates
        // the conversation's own message table, inserts the conversation row, and only then puts
        // the conversation in the map and notifies listeners.
        dbs.execute(new DBActions()
                .guard(new Error(1002, "会话已存在"), () -> conversations.containsKey(target))
                .createTableIfNeeded(BeanMessage.conversationConfig(target))
                .create(BeanConversation.fromConversation(conversation), null)
                .run("Hummer.AddConversation", () -> {
                    this.conversations.put(target, conversation);
                    notifyAfterAddingConversation(conversation);
                }), completion);
    }

    @Override
    public void removeConversation(@NonNull final Conversation conversation, @Nullable Completion completion) {
        if (HMR.getMe() == null) {
            CompletionUtils.dispatchFailure(completion, new Error(1011, "Hummer not open"));
            return;
        }

        final Identifiable target = conversation.getTarget();
        DBService dbs = HMR.getService(DBService.class);
        // The reverse of adding: guarded on the target being absent (error 1002). It deletes the
        // row, drops the per-conversation message table, and only then removes the map entry and
        // notifies listeners.
        dbs.execute(new DBActions()
                .guard(new Error(1002, "会话不存在"), () -> !conversations.containsKey(target))
                .delete(BeanConversation.fromConversation(conversation), null)
                .dropTableIfExist(BeanMessage.conversationConfig(target))
                .run("Hummer.DetachConversation", () -> {
                    conversations.remove(target);
                    notifyAfterRemovingConversation(conversation);
                }), completion);
    }

    @Override
    public void updateConversation(@NonNull Conversation conversation, @NonNull Completion completion) {
        if (HMR.getMe() == null) {
            CompletionUtils.dispatchFailure(completion, new Error(1011, "Hummer not open"));
            return;
        }

        final Identifiable target = conversation.getTarget();
        DBService dbs = HMR.getService(DBService.class);
        // Writes the row, then notifies onUpdateConversation synchronously on the main thread.
        dbs.execute(new DBActions()
                .guard(new Error(1002, "会话不存在"), () -> !conversations.containsKey(target))
                .update(BeanConversation.fromConversation(conversation), null)
                .run("Hummer.NotifyUpdateConversation", () -> notifyUpdateConversation(conversation)), completion);
    }

    @Override
    public void addOrUpdateMessage(@NonNull final HMR.Message message, @NonNull Conversation conversation, @Nullable Completion completion) {
        if (HMR.getMe() == null) {
            CompletionUtils.dispatchFailure(completion, new Error(1011, "Hummer not open"));
            return;
        }
        DBService dbs = HMR.getService(DBService.class);
        // ActAddOrUpdateMessage reports whether the message was new. A new message triggers
        // beforeAddingMessage before the save and afterAddingMessage after it; an existing one
        // only triggers onUpdateMessage after the save. For example, a sent message is first saved
        // as added, and a later state change saves it again as an update.
        dbs.execute(
            new ActAddOrUpdateMessage(conversation, message, new ActAddOrUpdateMessage.Callback() {
                @Override
                public void beforeSaved(boolean added) {
                    if (added) {
                        notifyBeforeMessageAdding(conversation, message);
                    }
                }

                @Override
                public void afterSaved(boolean added) {
                    if (added) {
                        notifyAfterMessageAdding(conversation, message);
                    } else {
                        notifyUpdateMessage(conversation, message);
                    }
                }
            }),
            completion
        );
    }

    @Override
    public void fetchMessages(@NonNull Conversation conversation, @NonNull FetchingClauses clauses, @Nullable CompletionArg<List<HMR.Message>> completion) {
        if (HMR.getMe() == null) {
            CompletionUtils.dispatchFailure(completion, new Error(1011, "Hummer not open"));
            return;
        }
        // The results are read from action.results inside onSuccess, so they are taken only after
        // DBService has run the action.
        ActFetchMessages action = new ActFetchMessages(conversation, clauses);
        Completion complete = new Completion()
            .onSuccess(() -> CompletionUtils.dispatchSuccess(completion, action.results))
            .onFailure(error -> CompletionUtils.dispatchFailure(completion, error));
        HMR.getService(DBService.class).execute(action, complete);
    }

    @Override
    public void removeMessages(@NonNull Conversation conversation, @NonNull RemovingClauses clauses, @Nullable Completion completion) {
        if (HMR.getMe() == null) {
            CompletionUtils.dispatchFailure(completion, new Error(1011, "Hummer not open"));
            return;
        }
        DBService dbs = HMR.getService(DBService.class);
        // Removal and notification run in one chain, so listeners hear about it only after
        // ActRemoveMessages has run.
        dbs.execute(
            new DBActions()
                .custom(new ActRemoveMessages(conversation, clauses))
                .run("Hummer.NotifyAfterRemovingMessages", () -> notifyAfterMessagesRemoving(conversation, clauses)),
            completion
        );
    }

    /**
     * conversationListeners is a copy-on-write set, and every add and remove goes through the
     * single work queue.
     */
    @Override
    public void addConversationListener(@NonNull ConversationListener listener) {
        HMRContext.work.async(() -> {
            this.conversationListeners.add(listener);

            Log.i(TAG, Trace.once()
                .method("addConversationListener")
                .info("listener", listener.getClass().getSimpleName())
                .info("size", this.conversationListeners.size()));
        });
    }

    @Override
    public void removeConversationListener(@NonNull ConversationListener listener) {
        HMRContext.work.async(() -> {
            this.conversationListeners.remove(listener);

            Log.i(TAG, Trace.once()
                .method("removeConversationListener")
                .info("listener", listener.getClass().getSimpleName())
                .info("size", this.conversationListeners.size()));
        });
    }

    @Override
    public void addMessageListener(@NonNull ConversationService.MessageListener listener, @Nullable final Conversation forConversation) {
        // A null conversation registers a listener for every conversation and returns before
        // logging. Otherwise the listener joins a per-target set, which is created the first time
        // that target gets a listener.
        HMRContext.work.async(() -> {
            if (forConversation == null) {
                this.commonMsgListeners.add(listener);
                return;
            }

            Set<ConversationService.MessageListener> listeners = this.msgListeners.get(forConversation.getTarget());
            if (listeners == null) {
                listeners = new HashSet<>();
                this.msgListeners.put(forConversation.getTarget(), listeners);
            }
            listeners.add(listener);

            Log.i(TAG, Trace.once()
                .method("addMessageListener")
                .info("conversation", forConversation)
                .info("listener", listener.getClass().getSimpleName())
                .info("size", this.conversationListeners.size()));
        });
    }

    @Override
    public void removeMessageListener(@NonNull ConversationService.MessageListener listener, @Nullable final Conversation forConversation) {
        HMRContext.work.async(() -> {
            Log.i(TAG, Trace.once()
                .method("removeMessageListener")
                .info("conversation", forConversation)
                .info("listener", listener.getClass().getSimpleName())
                .info("size", this.conversationListeners.size()));

            if (forConversation == null) {
                this.commonMsgListeners.remove(listener);
                return;
            }

            // Removing the last listener leaves an empty set in msgListeners for that target.
            Set<ConversationService.MessageListener> listeners = this.msgListeners.get(forConversation.getTarget());
            if (listeners == null) {
                return;
            }
            listeners.remove(listener);
        });
    }

    private void notifyAfterAddingConversation(@NonNull final Conversation conversation) {
        // Posted asynchronously to the main thread. Each listener gets onAddConversation and then
        // a fresh snapshot of the whole list, taken when that listener is called.
        DispatchQueue.main.async(() -> {
            for (ConversationListener listener : this.conversationListeners) {
                listener.onAddConversation(conversation);
                listener.onUpdateConversations(new ArrayList<>(this.conversations.values()));
            }
        });
    }

    private void notifyAfterRemovingConversation(@NonNull final Conversation conversation) {
        DispatchQueue.main.async(() -> {
            for (ConversationListener listener : this.conversationListeners) {
                listener.onRemoveConversation(conversation);
                listener.onUpdateConversations(new ArrayList<>(this.conversations.values()));
            }
        });
    }

    private void notifyUpdateConversations() {
        // Synchronous, so the calling thread (a DB run step or closeService) waits until every
        // listener has handled the list.
        DispatchQueue.main.sync(() -> {
            for (ConversationListener listener : this.conversationListeners) {
                listener.onUpdateConversations(new ArrayList<>(this.conversations.values()));
            }
        });
    }

    private void notifyUpdateConversation(@NonNull final Conversation conversation) {
        // With no listeners the main-thread hop is skipped entirely.
        if (this.conversationListeners.size() == 0) return;
        DispatchQueue.main.sync(() -> {
            for (ConversationListener listener : this.conversationListeners) {
                listener.onUpdateConversation(conversation);
            }
        });
    }

    interface MessageListenersVisitor {

        void visit(ConversationService.MessageListener listener);
    }

    private void iterateMessageListeners(final Conversation conversation, final MessageListenersVisitor visitor) {
        DispatchQueue.main.sync(() -> {
            // The global and per-target listeners are merged into one new set, so a listener
            // registered both ways is called only once, and the stored sets are not iterated
            // directly.
            Set<ConversationService.MessageListener> all = new HashSet<>(this.commonMsgListeners);
            Set<ConversationService.MessageListener> listeners = this.msgListeners.get(conversation.getTarget());
            if (listeners != null) {
                all.addAll(listeners);
            }

            for (ConversationService.MessageListener listener : all) {
                visitor.visit(listener);
            }
        });
    }

    private void notifyBeforeMessageAdding(@NonNull final Conversation conversation, @NonNull final HMR.Message message) {
        this.iterateMessageListeners(conversation, listener -> {
            listener.beforeAddingMessage(conversation, message);
        });
    }

    private void notifyAfterMessageAdding(@NonNull final Conversation conversation, @NonNull final HMR.Message message) {
        this.iterateMessageListeners(conversation, listener -> {
            listener.afterAddingMessage(conversation, message);
        });
    }

    private void notifyUpdateMessage(@NonNull final Conversation conversation, final HMR.Message message) {
        this.iterateMessageListeners(conversation, listener -> {
            listener.onUpdateMessage(conversation, message);
        });
    }

    private void notifyAfterMessagesRemoving(@NonNull final Conversation conversation, final RemovingClauses clauses) {
        this.iterateMessageListeners(conversation, listener -> {
            // Null clauses.messages means the whole conversation was cleared; otherwise only the
            // listed messages were removed.
            if (clauses.messages == null) {
                listener.onClearMessages(conversation);
            } else {
                listener.afterRemovingMessages(conversation, clauses.messages);
            }
        });
    }

    @Override
    public void beforeSendingMessage(@NonNull ChatMessage message) {
        HMRContext.work.async(() -> {
            // Chat-room messages never become conversations or pending rows.
            if (message.getReceiver() instanceof ChatRoom) return;
            // setupConversationIfNeeded returns the Conversation at once, even when its creating
            // chain has only been queued.
            addOrUpdateMessage(message, setupConversationIfNeeded(message), null);

            //将消息放入待发送表, 以便异常恢复时标记为失败.
            DBService dbs = HMR.getService(DBService.class);
            // Records the message with the current time in the pending table, so that a session
            // that ends before afterSendingMessage marks it Failed on the next openService.
            dbs.execute(new DBActions()
                .create(BeanMessage.fromMessage(message, System.currentTimeMillis()), BeanMessage.pendingConfig()));
        });
    }

    @Override
    public void onUpdateMessageState(@NonNull ChatMessage message, @NonNull ChatMessageStates.State state) {
        // Unlike the other callbacks, this one runs on the caller's thread. Preparing states are
        // skipped, and messages whose conversation is not in the map are ignored rather than
        // creating one.
        if (message.getReceiver() instanceof ChatRoom) return;
        if (state instanceof ChatMessageStates.Preparing) return;
        Conversation conversation = getConversation(ConversationService.targetFromMessage(message));
        if (conversation == null) {
            return;
        }
        addOrUpdateMessage(message, conversation, null);
    }

    @Override
    public void afterSendingMessage(@NonNull ChatMessage message) {
        HMRContext.work.async(() -> {
            if (message.getReceiver() instanceof ChatRoom) return;
            DBService dbs = HMR.getService(DBService.class);
            // The pending row is found by the message uuid, the same id used when it was created.
            dbs.execute(new DBActions()
                .deleteById(BeanMessage.pendingConfig(), message.getUuid()));
        });
    }

    @Override
    public void beforeReceivingMessage(@NonNull ChatMessage message) {
    }

    @Override
    public void afterReceivingMessage(@NonNull ChatMessage message) {
        HMRContext.work.async(() -> {
            if (message.getReceiver() instanceof ChatRoom) return;
            // A received message creates its conversation if needed and is then saved into it.
            addOrUpdateMessage(message, setupConversationIfNeeded(message), null);
        });
    }

    private Conversation setupConversationIfNeeded(ChatMessage message) {
        final Identifiable target = ConversationService.targetFromMessage(message);
        Conversation conversation = getConversation(target);
        if (conversation != null) return conversation;

        conversation = new Conversation(target, null);
        final Conversation conversationToCreate = conversation;

        DBService dbs = HMR.getService(DBService.class);
        // Unlike addConversation, the guard passes no error, and createIfNotExists accepts a row
        // that already exists, so a duplicate setup for the same target does not surface as a
        // failure.
        dbs.execute(new DBActions()
            .guard(null, () -> conversations.containsKey(target))
            .createTableIfNeeded(BeanMessage.conversationConfig(target))
            .createIfNotExists(BeanConversation.fromConversation(conversationToCreate), null)
            .run("Hummer.Run.SetupConversationIfNeeded", () -> {
                Log.w(TAG, Trace.once().msg("Conversation Created!"));
                this.conversations.put(target, conversationToCreate);
                notifyAfterAddingConversation(conversationToCreate);
            }));

        return conversationToCreate;
    }

    /**
     * Concurrent because it is read from caller threads and written in DB run steps and on the
     * work queue.
     */
    private final Map<Identifiable, Conversation> conversations = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so the main thread can iterate while the work queue adds or removes
     * listeners.
     */
    private final Set<ConversationListener> conversationListeners = new CopyOnWriteArraySet<>();
    /**
     * Changed only from the work queue by the add and remove listener methods, and read in
     * iterateMessageListeners.
     */
    private final Map<Identifiable, Set<ConversationService.MessageListener>> msgListeners = new HashMap<>();
    private final Set<ConversationService.MessageListener> commonMsgListeners = new HashSet<>();
}
