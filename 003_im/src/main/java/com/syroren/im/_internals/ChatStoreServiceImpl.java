package com.syroren.im._internals;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syroren.im.Error;
import com.syroren.im.ErrorEnum;
import com.syroren.im.HMR;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.Trace;
import com.syroren.im._internals.utility.CompletionUtils;
import com.syroren.im._internals.utility.DispatchQueue;
import com.syroren.im._internals.utility.HMRCompletion;
import com.syroren.im._internals.utility.HMRCompletionArg;
import com.syroren.im._internals.utility.HMRContext;
import com.syroren.im._internals.utility.Objects;
import com.syroren.im._internals.utility.RequestIdBuilder;
import com.syroren.im._internals.utility.ServiceProvider;
import com.syroren.im.db.DBActions;
import com.syroren.im.db.DBService;
import com.syroren.im.model.Chat;
import com.syroren.im.model.RequestId;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.chat.states.Archived;
import com.syroren.im.model.chat.states.Failed;
import com.syroren.im.model.chat.states.Init;
import com.syroren.im.model.chat.store.FetchingClauses;
import com.syroren.im.model.chat.store.MessageStoreStrategy;
import com.syroren.im.model.chat.store.RemovingClauses;
import com.syroren.im.model.completion.OnFailure;
import com.syroren.im.model.completion.OnSuccess;
import com.syroren.im.model.id.AppSession;
import com.syroren.im.model.id.IDFactory;
import com.syroren.im.model.id.IDType;
import com.syroren.im.model.id.Identifiable;
import com.syroren.im.service.ChatService;
import com.syroren.im.service.ChatStoreService;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ChatStoreServiceImpl implements ChatStoreService, ServiceProvider.Service {

    private static final String TAG = "ChatStoreService";

    @Override
    public int serviceSort() {
        return 2;
    }

    @Override
    public void initService() {
    }

    @Override
    public void openService(@NonNull HMRCompletion completion) {
        DBService.Action readAction = new DBActions()
                .createTableIfNeeded(BeanConversation.class)
                .queryAll(BeanConversation.class,
                new DBActions.QueryAcceptor<BeanConversation>() {
                    @Override
                    public void onQueryResults(List<BeanConversation> indexes) {
                        synchronized (chats) {
                            for (BeanConversation index : indexes) {
                                Chat chat = BeanConversation.toConversation(index);
                                if (chat != null) {
                                    chats.add(chat);
                                }
                            }
                        }
                    }
                });
        DBService.Action recoverAction = new DBActions()
                .createTableIfNeeded(BeanMessage.pendingConfig())
                .custom(new ActGetPendingChatMessages(new ActGetPendingChatMessages.Acceptor() {
                    @Override
                    public void onAcquired(List<Message> messages) {
                        Log.i(TAG, "ActGetPendingChatMessages");
                        Error recovered = new Error(ErrorEnum.UNKNOWN_ERROR.getCode(), "从异常中恢复");
                        for (Message message : messages) {
                            message.setState(new Failed(recovered));

                            Identifiable target = message.getTarget();
                            if (target == null) {
                                continue;
                            }
                            Chat chat = getChat(target);
                            if (chat != null) {
                                addOrUpdateMessage(chat, message, null);
                            }
                        }
                    }
                }))
                .deleteAll(BeanMessage.pendingConfig());

        HMR.getService(DBService.class)
                .execute(new DBActions()
                        .custom(new ActFixConversationsIfNeeded())
                        .custom(readAction)
                        .custom(recoverAction)
                        .run("Hummer.Chat.AddListener", new Runnable(){
                            @Override
                            public void run() {
                                Log.i(TAG, "AddListener");
                                HMR.getService(ChatService.class)
                                        .addMessageServiceListener(MESSAGE_SERVICE_LISTENER);
                            }
                        }),
                        completion);
    }

    @Override
    public void closeService() {
        HMR.getService(ChatService.class)
                .removeMessageServiceListener(MESSAGE_SERVICE_LISTENER);
        synchronized (chats) {
            chats.clear();
        }
    }

    @Override
    public void createChat(@NonNull final Identifiable target, @NonNull HMR.CompletionArg<Chat> completion) {
        final HMRCompletionArg<Chat> c = createHMRCompletionArg(completion,
                "HMRCreateChat");
        if (HMR.getMe() == null) {
            CompletionUtils.dispatchFailure(c, new Error(ErrorEnum.BAD_USER_ERROR,
                    "User Not Login"));
            return;
        }
        Chat chat = getChat(target);
        if (chat == null) {
            final Chat finalChat = ChatUtils.newChat(target, null, 0, null,
                    System.currentTimeMillis(), 0, new LinkedHashSet<String>());
            if (finalChat == null) {
                CompletionUtils.dispatchFailure(c, new Error(-1, "new chat error"));
                return;
            }
            addChat(finalChat, new HMR.Completion() {
                @Override
                public void onSuccess() {
                    CompletionUtils.dispatchSuccess(c, finalChat);
                }

                @Override
                public void onFailed(Error err) {
                    CompletionUtils.dispatchFailure(c, err);
                }
            });
        } else {
            CompletionUtils.dispatchFailure(c, new Error(ErrorEnum.SDK_INVALID_PARAMETERS, "会话已存在"));
        }
    }
    @Override
    public void makeChat(@NonNull Identifiable target, @NonNull HMR.CompletionArg<Chat> completion) {
        HMRCompletionArg<Chat> rCompletion = createHMRCompletionArg(completion, "HMRMakeChat");
        if (HMR.getMe() == null) {
            CompletionUtils.dispatchFailure(rCompletion,new Error(ErrorEnum.BAD_USER_ERROR,
                    "User Not Login"));
            return;
        }
        if (target == null || !target.valid()){
            CompletionUtils.dispatchFailure(rCompletion, new Error(ErrorEnum.INVALID_PARAMETER,
                    "Invalid Target"));
            return;
        }
        Chat chat = ChatUtils.newChat(target, null, 0, null,
                System.currentTimeMillis(), 0, new LinkedHashSet<String>());
        if (chat == null) {
            CompletionUtils.dispatchFailure(rCompletion, new Error(-1, "new chat error"));
           return;
        }
        CompletionUtils.dispatchSuccess(rCompletion, chat);
    }

    @Nullable
    @Override
    public Chat getChat(@NonNull Identifiable target) {
        Log.i(TAG, Trace.method("getChat").info("target", target));
        HMRContext.reportReturnCode("HMRGetChat");
        if (HMR.getMe() == null) {
            Log.e(TAG, Trace.method("getChat").msg("User not login"));
            return null;
        }
        if (target == null) {
            return null;
        }
        synchronized (this.chats) {
            for (Chat chat : this.chats) {
                if (Objects.equals(target, chat.getTarget())) {
                    return chat;
                }
            }
        }
        return null;
    }

    @NonNull
    @Override
    public List<Chat> getChats() {
        HMRContext.reportReturnCode("HMRFetchChats");
        if (HMR.getMe() == null) {
            Log.e(TAG, Trace.method("getChats").msg("User Not Login"));
            return new ArrayList<>();

        }
        this.sort();
        return new ArrayList<>(this.chats);
    }
    @Override
    public List<Chat> getChatsByTag(@NonNull String tag) {
        Log.i(TAG, Trace.method("getChatsByTag").info("tag", tag));
        HMRContext.reportReturnCode("HMRFetchChatsByTags");
        List<Chat> chatTagList = new ArrayList<>();
        if (HMR.getMe() == null) {
            Log.e(TAG, Trace.method("getChatsByTag").msg("User Not Login"));
            return chatTagList;
        }
        List<Chat> chatList = getChats();
        for(Chat chat : chatList) {
            if(chat.getTags().contains(tag)) {
              chatTagList.add(chat);
            }
        }
        return chatTagList;
    }

    @Override
    public void addChat(@NonNull final Chat chat, @Nullable HMR.Completion completion) {
        final HMRCompletion rCompletion = createHMRCompletion(completion, "HMRAddChat");
        if (HMR.getMe() == null) {
            CompletionUtils.dispatchFailure(rCompletion, new Error(ErrorEnum.BAD_USER_ERROR,
                    "User Not Login"));
            return;
        }
        if(chat == null){
            CompletionUtils.dispatchFailure(rCompletion, new Error(ErrorEnum.INVALID_PARAMETER,
                    "Chat Can Not Null"));
            return;
        }
        if(chat.getExtra() != null && chat.getExtra().getBytes(Charset.forName("UTF-8")).length > 8192){
            CompletionUtils.dispatchFailure(rCompletion, new Error(ErrorEnum.INVALID_PARAMETER,
                    "Chat Extra Size Limit"));
            return;
        }
        final Identifiable target = chat.getTarget();
        HMR.getService(DBService.class)
                .execute(new DBActions()
                        .guard(new Error(ErrorEnum.SDK_INVALID_PARAMETERS, "Chat Already Existed"),
                                new DBActions.Guarder() {
                                    @Override
                                    public boolean shouldBreak() {
                                        return getChat(target) != null;
                                    }
                                })
                        .createTableIfNeeded(BeanChatMessage.chatMessageTableConfig(target))
                        .create(BeanConversation.fromConversation(chat),
                                null)
                        .run("Hummer.AddConversation", new Runnable() {
                                    @Override
                                    public void run() {
                                        synchronized (chats) {
                                            chats.add(chat);
                                        }
                                        notifyAfterAddingChats(chat);
                                    }
                                }),
                        rCompletion);
    }

    @Override
    public void removeChat(@NonNull final Chat chat, @Nullable HMR.Completion completion) {
        final HMRCompletion rCompletion = createHMRCompletion(completion, "HMRRemoveChat");
        if (HMR.getMe() == null) {
            CompletionUtils.dispatchFailure(rCompletion, new Error(ErrorEnum.BAD_USER_ERROR, "User Not Login"));
            return;
        }
        if(chat ==  null || chat.getTarget() == null || getChat(chat.getTarget()) == null ){
            CompletionUtils.dispatchFailure(rCompletion, new Error(ErrorEnum.SDK_INVALID_PARAMETERS, "Chat Can Not Be Found: " + chat));
            return;
        }
        final Identifiable target = chat.getTarget();
        HMR.getService(DBService.class)
                .execute(new DBActions()
                                .guard(new Error(ErrorEnum.SDK_INVALID_PARAMETERS,
                                                "Chat Can Not Be Found: " + target),
                                        new DBActions.Guarder() {
                                            @Override
                                            public boolean shouldBreak() {
                                                return getChat(target) == null;
                                            }
                                        })
                                .delete(BeanConversation.fromConversation(chat),
                                        null)
                                .custom(new ActRemoveMessages(chat, null))
                                .dropTableIfExist(BeanMessage.conversationConfig(target))
                                .run("Hummer.DetachConversation", new Runnable() {
                                            @Override
                                            public void run() {
                                                synchronized (chats) {
                                                    chats.remove(chat);
                                                }
                                                notifyAfterRemovingChats(chat);
                                            }
                                        }),
                        rCompletion);
    }

    @Override
    public void updateChat(@NonNull final Chat chat, @NonNull HMR.Completion completion) {
        final HMRCompletion rCompletion = createHMRCompletion(completion, "HMRUpdateChat");

        if (HMR.getMe() == null) {
            CompletionUtils.dispatchFailure(rCompletion,
                    new Error(ErrorEnum.BAD_USER_ERROR, "User Not Login"));
            return;
        }

        if(chat ==  null || chat.getTarget() == null || getChat(chat.getTarget()) == null ){
            CompletionUtils.dispatchFailure(rCompletion, new Error(ErrorEnum.SDK_INVALID_PARAMETERS,
                    "Chat Can Not Be Found: " + chat));
            return;
        }

        if(chat.getExtra() != null && chat.getExtra().getBytes(Charset.forName("UTF-8")).length > 8192){
            CompletionUtils.dispatchFailure(rCompletion, new Error(ErrorEnum.INVALID_PARAMETER,
                    "Chat Extra Size Limit"));
            return;
        }

        final Identifiable target = chat.getTarget();
        HMR.getService(DBService.class)
                .execute(new DBActions()
                                .guard(new Error(ErrorEnum.SDK_INVALID_PARAMETERS, "会话不存在"),
                                        new DBActions.Guarder() {
                                            @Override
                                            public boolean shouldBreak() {
                                                return getChat(target) == null;
                                            }
                                        })
                                .update(BeanConversation.fromConversation(chat),
                                        null)
                                .run("Hummer.NotifyUpdateConversation", new Runnable() {
                            @Override
                            public void run() {
                                notifyUpdateChat(chat);
                            }
                        }),
                        rCompletion);
    }

    @Override
    public void resetUnread(@NonNull final Chat chat, @Nullable HMR.Completion completion) {
        final HMRCompletion rCompletion = createHMRCompletion(completion, "HMRResetUnreadNumber");
        if (HMR.getMe() == null) {
            CompletionUtils.dispatchFailure(rCompletion, new Error(ErrorEnum.BAD_USER_ERROR,
                    "User Not Login"));
            return;
        }

        if(chat ==  null || chat.getTarget() == null || getChat(chat.getTarget()) == null ){
            CompletionUtils.dispatchFailure(rCompletion, new Error(ErrorEnum.SDK_INVALID_PARAMETERS, "Chat Can Not Be Found: " + chat));
            return;
        }

        if(chat.getUnreadNum() == 0){
            CompletionUtils.dispatchFailure(rCompletion, new Error(ErrorEnum.INVALID_PARAMETER,
                    "Unread Number Already Reset"));
            return;
        }
        chat.setUnreadNum(0);

        HMR.getService(DBService.class)
                .execute(new DBActions().custom(new ActResetChatUnreadNum(chat.getTarget()))
                                        .run("Hummer.resetUnread", new Runnable() {
                                            @Override
                                            public void run() {
                                                notifyUpdateChat(chat);
                                            }
                                        }),
                        rCompletion);
    }

    @Override
    public void addOrUpdateMessage(@NonNull Chat chat, @NonNull Message message, @Nullable HMR.Completion completion) {
        doAddOrUpdateMessage(chat, false, message, completion);
    }

    private void doAddOrUpdateMessage(@NonNull final Chat chat, final boolean isAdd, @NonNull final Message message, @Nullable HMR.Completion completion) {
        final HMRCompletion rCompletion = createHMRCompletion(completion, "HMRAddOrUpdateMessage");
        com.syroren.im.Error error = validAddOrUpdateMessage(chat, message);
        if(error != null){
            CompletionUtils.dispatchFailure(rCompletion, error);
            return;
        }
        MessageStoreStrategy storeStrategy = message.getStoreStrategy();
        if(storeStrategy == null){
            storeStrategy =  new MessageStoreStrategy();
        }
        if(!storeStrategy.isLocalHistoryMessage()){
            CompletionUtils.dispatchSuccess(rCompletion);
            return;
        }
        final MessageStoreStrategy finalStoreStrategy = storeStrategy;
        HMR.getService(DBService.class)
                .execute(new ActAddOrUpdateMessage(chat, message, new ActAddOrUpdateMessage.Callback(){
                    @Override
                    public void afterSaved(boolean isAdding) {
                        if(isAdding){
                            boolean updateChatFlag = false;
                            if(chat.getLatestMsg() == null){
                                if(!HMR.isMe(message.getSender())
                                        && finalStoreStrategy.isUnreadCount()
                                        && !isAdd){
                                    chat.setUnreadNum(chat.getUnreadNum() + 1);
                                    updateChatFlag = true;
                                }
                                if(finalStoreStrategy.isLastMessage()){
                                    chat.setLatestMsg(message);
                                    chat.setTimestamp(message.getTimestamp());
                                    updateChatFlag = true;
                                }
                            }else if(!message.getUuid().equals(chat.getLatestMsg().getUuid())){
                                    String latestMsgId = ChatUtils.getMsgId(chat.getLatestMsg().getTimestamp(), chat.getLatestMsg().getUuid());
                                    String newMsgId = ChatUtils.getMsgId(message.getTimestamp(), message.getUuid());
                                    if(latestMsgId.compareTo(newMsgId) < 0 && finalStoreStrategy.isLastMessage()){
                                        chat.setLatestMsg(message);
                                        chat.setTimestamp(message.getTimestamp());
                                        updateChatFlag = true;
                                    }
                                    if(!HMR.isMe(message.getSender()) && finalStoreStrategy.isUnreadCount()) {
                                        chat.setUnreadNum(chat.getUnreadNum() + 1);
                                        updateChatFlag = true;
                                    }
                                }

                            if(!updateChatFlag){
                                notifyAfterMessageAdding(chat, message);
                            }else{
                                HMR.getService(ChatStoreService.class)
                                        .updateChat(chat, new HMR.Completion() {
                                            @Override
                                            public void onSuccess() {
                                                notifyAfterMessageAdding(chat, message);
                                            }

                                            @Override
                                            public void onFailed(Error err) {

                                            }
                                });
                            }
                        }else{
                            if(!finalStoreStrategy.isLastMessage()){
                                notifyUpdateMessage(chat, message);
                            }else{
                                String latestMsgId = chat.getLatestMsg() == null ? "" : ChatUtils.getMsgId(chat.getLatestMsg().getTimestamp(), chat.getLatestMsg().getUuid());
                                String newMsgId = ChatUtils.getMsgId(message.getTimestamp(), message.getUuid());
                                if(latestMsgId.compareTo(newMsgId) <= 0){
                                    chat.setLatestMsg(message);
                                    HMR.getService(ChatStoreService.class)
                                        .updateChat(chat, new HMR.Completion() {
                                            @Override
                                            public void onSuccess() {
                                                notifyUpdateMessage(chat, message);
                                            }

                                            @Override
                                            public void onFailed(Error err) {

                                            }
                                        });
                                }else{
                                    notifyUpdateMessage(chat, message);
                                }
                            }
                        }
                    }
                }), rCompletion);
    }
    private com.syroren.im.Error validAddOrUpdateMessage(Chat chat, Message message){
        if (HMR.getMe() == null) {
            return new com.syroren.im.Error(ErrorEnum.BAD_USER_ERROR,
                    "User Not Login");
        }
        if(chat ==  null || chat.getTarget() == null || getChat(chat.getTarget()) == null ){
            return new com.syroren.im.Error(ErrorEnum.SDK_INVALID_PARAMETERS,
                    "Chat Can Not Be Found: " + chat);
        }
        if(message == null){
            return new com.syroren.im.Error(ErrorEnum.SDK_INVALID_PARAMETERS,
                    "Message Can Not Be Null");
        }
        if(message.getAppExtra() != null && message.getAppExtra().getBytes(Charset.forName("UTF-8")).length > 8192){
            return new com.syroren.im.Error(ErrorEnum.INVALID_PARAMETER,
                    "Message Extra Size Limit");
        }
        if(message.getKvExtra() != null){
            if(message.getKvExtra().size() > 32){
                return new com.syroren.im.Error(ErrorEnum.INVALID_PARAMETER,
                        "Message KvExtra Count Limit");
            }
            for(Map.Entry<String, String> entry : message.getKvExtra().entrySet()){
                if(entry.getKey() == null || "".equals(entry.getKey().trim())){
                    return new com.syroren.im.Error(ErrorEnum.INVALID_PARAMETER,
                            "Invalid Parameter");
                }
                if(entry.getKey().getBytes(Charset.forName("UTF-8")).length > 32){
                    return new com.syroren.im.Error(ErrorEnum.INVALID_PARAMETER,
                            "Message KvExtra Key Size Limit");
                }
                if(entry.getValue().getBytes(Charset.forName("UTF-8")).length > 8192){
                    return new com.syroren.im.Error(ErrorEnum.INVALID_PARAMETER,
                            "Message KvExtra Value Size Limit");
                }
            }
        }
        return null;
    }

    @Override
    public void fetchMessages(@NonNull Chat chat, @NonNull final FetchingClauses clauses, @Nullable HMR.CompletionArg<List<Message>> completion) {
        final HMRCompletionArg<List<Message>> rCompletion =
                createHMRCompletionArg(completion, "HMRFetchMessageByClause");
        if (HMR.getMe() == null) {
            CompletionUtils.dispatchFailure(rCompletion, new Error(ErrorEnum.BAD_USER_ERROR, "User Not Login"));
            return;
        }
        if(chat ==  null || chat.getTarget() == null || getChat(chat.getTarget()) == null ){
            CompletionUtils.dispatchFailure(rCompletion, new Error(ErrorEnum.SDK_INVALID_PARAMETERS, "Chat Can Not Be Found: " + chat));
            return;
        }
        final ActFetchMessages fetch = new ActFetchMessages(chat, clauses);
        HMR.getService(DBService.class)
                .execute(fetch,
                        new HMRCompletion()
                                .onSuccess(new OnSuccess(){
                                    @Override
                                    public void onSuccess() {
                                        CompletionUtils.dispatchSuccess(rCompletion
                                                , fetch.results);
                                    }
                                })
                                .onFailure(new OnFailure() {
                                    @Override
                                    public void onFailure(Error error) {
                                        CompletionUtils.dispatchFailure(rCompletion, error);
                                    }
                                }));
    }

    @Override
    public void fetchMessagesByUuids(@NonNull Chat chat,
                                     @NonNull Set<String> uuids,
                                     @NonNull HMR.CompletionArg<List<Message>> completion) {
        final HMRCompletionArg<List<Message>> rCompletion =
                createHMRCompletionArg(completion, "HMRFetchMessageByUuids");
        if (HMR.getMe() == null) {
            CompletionUtils.dispatchFailure(rCompletion, new Error(ErrorEnum.BAD_USER_ERROR, "User Not Login"));
            return;
        }
        if(chat ==  null || chat.getTarget() == null || getChat(chat.getTarget()) == null ){
            CompletionUtils.dispatchFailure(rCompletion, new Error(ErrorEnum.SDK_INVALID_PARAMETERS, "Chat Can Not Be Found: " + chat));
            return;
        }
        if(uuids != null && uuids.size() != 0){
            for(String uuid: uuids){
                if(uuid == null || "".equals(uuid.trim())){
                    CompletionUtils.dispatchFailure(rCompletion,
                            new Error(ErrorEnum.INVALID_PARAMETER,
                                    "Invaild Uuids: " + uuids));
                    return;
                }
            }
        }else{
            CompletionUtils.dispatchFailure(rCompletion,
                    new Error(ErrorEnum.INVALID_PARAMETER,
                    "Invaild Uuids: " + uuids));
            return;
        }
        final ActFetchMessagesByUuids fetch = new ActFetchMessagesByUuids(chat, uuids);
        HMR.getService(DBService.class)
                .execute(fetch,
                        new HMRCompletion()
                                .onSuccess(new OnSuccess(){
                                    @Override
                                    public void onSuccess() {
                                        CompletionUtils.dispatchSuccess(rCompletion
                                                , fetch.messages);
                                    }
                                })
                                .onFailure(new OnFailure() {
                                    @Override
                                    public void onFailure(Error error) {
                                        CompletionUtils.dispatchFailure(rCompletion, error);
                                    }
                                }));
    }
    @Override
    public void removeMessages(@NonNull final Chat chat, @NonNull final RemovingClauses clauses, @Nullable HMR.Completion completion) {
        final HMRCompletion rCompletion = createHMRCompletion(completion, "HMRRemoveMessageByClause");
        if (HMR.getMe() == null) {
            CompletionUtils.dispatchFailure(rCompletion, new Error(ErrorEnum.BAD_USER_ERROR, "User Not Login"));
            return;
        }
        if(chat ==  null || chat.getTarget() == null || getChat(chat.getTarget()) == null ){
            CompletionUtils.dispatchFailure(rCompletion, new Error(ErrorEnum.SDK_INVALID_PARAMETERS, "Chat Can Not Be Found: " + chat));
            return;
        }
        if (clauses.uuids != null && clauses.uuids.size() > 0) {
            final ActFetchMessagesByUuids fetch = new ActFetchMessagesByUuids(chat, clauses.uuids);
            HMR.getService(DBService.class)
                    .execute(fetch,
                            new HMRCompletion()
                                    .onSuccess(new OnSuccess() {
                                        @Override
                                        public void onSuccess() {
                                            if (fetch.messages == null || fetch.messages.size() == 0) {
                                                CompletionUtils.dispatchFailure(rCompletion,
                                                        new Error(ErrorEnum.SDK_INVALID_PARAMETERS,
                                                                "Invalid Uuids: " + clauses.uuids));
                                                return;
                                            }
                                            doRemoveMessage(fetch.messages, chat, clauses, rCompletion);
                                        }
                                    })
                                    .onFailure(new OnFailure() {
                                        @Override
                                        public void onFailure(Error error) {
                                            CompletionUtils.dispatchFailure(rCompletion,
                                                    new Error(ErrorEnum.DB_ERROR,
                                                            "Fetch Message Error: " + error));
                                        }
                                    }));
        }else{
            final List<Message> messages = new ArrayList<>();
            doRemoveMessage(messages, chat, clauses, rCompletion);
        }
    }
    private void doRemoveMessage(List<Message> messages, final Chat chat, RemovingClauses clauses, HMRCompletion rCompletion){
        if (clauses.messages != null && clauses.messages.size() > 0) {
            messages.addAll(clauses.messages);
        }

        if(messages.size() > 0){
            notifyBeforeMessagesRemoving(chat, messages);
        }

        final Message latestMessage = chat.getLatestMsg();
        HMR.getService(DBService.class)
                .execute(new DBActions()
                                .custom(new ActRemoveMessages(chat, new HashSet<>(messages)))
                                .custom(new ActUpdateChatLatestMsg(chat))
                                .run("Hummer.NotifyAfterRemovingMessages",
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                if(messages == null || messages.size() == 0){
                                                    notifyAfterMessagesClear(chat);
                                                    if(latestMessage != null){
                                                        notifyUpdateChat(chat);
                                                    }
                                                }else{
                                                    if(latestMessage != null && messages.contains(latestMessage)){
                                                        notifyUpdateChat(chat);
                                                    }
                                                }
                                            }
                                        }),
                        rCompletion);
    }

    @Override
    public void setPriority(@NonNull final Chat chat, final int priority,@Nullable HMR.Completion completion) {
        final HMRCompletion rCompletion = createHMRCompletion(completion, "HMRSetChatPriority");

        if (HMR.getMe() == null) {
            CompletionUtils.dispatchFailure(rCompletion, new Error(ErrorEnum.BAD_USER_ERROR, "User Not Login"));
            return;
        }

        if(chat ==  null || chat.getTarget() == null){
            CompletionUtils.dispatchFailure(rCompletion, new Error(ErrorEnum.SDK_INVALID_PARAMETERS, "Chat Is Illegal: " + chat));
            return;
        }

        if(getChat(chat.getTarget()) == null){
            CompletionUtils.dispatchFailure(rCompletion, new Error(ErrorEnum.SDK_INVALID_PARAMETERS, "Chat Can Not Be Found: " + chat));
            return;
        }

        if(chat.getPriority() == priority){
            CompletionUtils.dispatchFailure(rCompletion, new Error(ErrorEnum.INVALID_PARAMETER, "Operation Duplicated"));
            return;
        }

        if(priority < 0 || priority >= 100000){
            CompletionUtils.dispatchFailure(rCompletion, new Error(ErrorEnum.INVALID_PARAMETER, "Priority Is Invalid"));
            return;
        }

        chat.setPriority(priority);

        HMR.getService(DBService.class)
                .execute(new DBActions()
                                .custom(new ActUpdateChatPriority(chat.getTarget(), chat.getPriority()))
                                .run("ChatStoreService::setPriority", new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyUpdateChat(chat);
                                    }
                                }),
                        rCompletion);
    }

    private static final int SET_TAGS = 1;
    private static final int ADD_TAGS = 2;
    private static final int REMOVE_TAGS = 3;
    @Override
    public void setTags(@NonNull Chat chat, @NonNull Set<String> tags, @Nullable HMR.Completion completion) {
        HMRCompletion c = createHMRCompletion(completion, "HMRSetChatTags");
        if (HMR.getMe() == null) {
            CompletionUtils.dispatchFailure(c, new Error(ErrorEnum.BAD_USER_ERROR, "User Not Login"));
            return;
        }
        if(chat ==  null || chat.getTarget() == null ){
            CompletionUtils.dispatchFailure(c, new Error(ErrorEnum.SDK_INVALID_PARAMETERS, "Chat Is Illegal: " + chat));
            return;
        }
        if(tags != null && tags.size() > 0){
            com.syroren.im.Error error = validSetTags(tags);
            if(error != null){
                CompletionUtils.dispatchFailure(c,  error);
                return;
            }
        }
        if(getChat(chat.getTarget()) == null){
            CompletionUtils.dispatchFailure(c, new Error(ErrorEnum.SDK_INVALID_PARAMETERS, "Chat Can Not Be Found: " + chat));
            return;
        }
        chat.setTags(tags);
        handleTags(chat, c);
    }

    @Override
    public void addTags(@NonNull Chat chat, @NonNull Set<String> tags,@Nullable HMR.Completion completion) {
        HMRCompletion c = createHMRCompletion(completion, "HMRAddChatTags");
        com.syroren.im.Error error = validTags(chat, tags);
        if(error != null){
            CompletionUtils.dispatchFailure(c, error);
            return;
        }
        if(chat.getTags().containsAll(tags)){
            CompletionUtils.dispatchFailure(c,
                    new Error(ErrorEnum.INVALID_PARAMETER, "Tags Already Existed"));
            return;
        }
        chat.getTags().addAll(tags);
        handleTags(chat, c);
    }

    @Override
    public void removeTags(@NonNull Chat chat, @NonNull Set<String> tags, @Nullable HMR.Completion completion) {
        HMRCompletion c = createHMRCompletion(completion, "HMRRemoveChatTags");
        com.syroren.im.Error error = validTags(chat, tags);
        if(error != null){
            CompletionUtils.dispatchFailure(c, error);
            return;
        }
        if(!(chat.getTags().containsAll(tags))){
            CompletionUtils.dispatchFailure(c, new Error(ErrorEnum.INVALID_PARAMETER, "Tags Not Exist"));
            return;
        }
        chat.getTags().removeAll(tags);
        handleTags(chat, c);
    }
    private void handleTags(@NonNull Chat chat, @Nullable HMRCompletion completion) {
        HMR.getService(DBService.class)
                .execute(new DBActions()
                                .custom(new ActUpdateChatTag(chat.getTarget(), chat.getTags()))
                                .run(new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyUpdateChat(chat);
                                    }
                                }),
                        completion);
    }
    private com.syroren.im.Error validTags(Chat chat, Set<String> tags){
        if (HMR.getMe() == null) {
            return new com.syroren.im.Error(ErrorEnum.BAD_USER_ERROR, "User Not Login");
        }
        if (chat ==  null || chat.getTarget() == null ){
            return new com.syroren.im.Error(ErrorEnum.SDK_INVALID_PARAMETERS, "Chat Is Illegal: " + chat);
        }
        if (tags == null || tags.size() == 0){
            return new com.syroren.im.Error(ErrorEnum.INVALID_PARAMETER, "Tags Cannot Be Null");
        }
        com.syroren.im.Error error = validTags(tags);
        if(error != null){
            return error;
        }
        if(getChat(chat.getTarget()) == null){
            return new com.syroren.im.Error(ErrorEnum.SDK_INVALID_PARAMETERS, "Chat Can Not Be Found: " + chat);
        }
        return null;
    }
    private com.syroren.im.Error validTags(Set<String> tags){
        if(tags.size() > 32){
            return new com.syroren.im.Error(ErrorEnum.INVALID_PARAMETER, "Tags Count Limit");
        }
        for(String tag : tags){
            if (tag == null || "".equals(tag)) {
                return new com.syroren.im.Error(ErrorEnum.INVALID_PARAMETER, "Tags Cannot Be Null");
            }
            if(tag.getBytes(Charset.forName("UTF-8")).length > 1024){
                return new com.syroren.im.Error(ErrorEnum.INVALID_PARAMETER, "Tag Size Limit");
            }
        }
        return null;
    }
    private com.syroren.im.Error validSetTags(Set<String> tags){
        if(tags.size() > 32){
            return new com.syroren.im.Error(ErrorEnum.INVALID_PARAMETER, "Tags Count Limit");
        }
        Iterator iterator = tags.iterator();
        while (iterator.hasNext()){
            String  tag = (String)iterator.next();
            if (tag == null || "".equals(tag)) {
                iterator.remove();
                continue;
            }
            if(tag.getBytes(Charset.forName("UTF-8")).length > 1024){
                return new com.syroren.im.Error(ErrorEnum.INVALID_PARAMETER, "Tag Size Limit");
            }
        }
        return null;
    }
    @Override
    public void addChatListener(@NonNull final ChatListener listener) {
        HMRContext.reportReturnCode("HMRAddChatObserver");
        HMRContext.work.async(new Runnable() {
            @Override
            public void run() {
                synchronized (chatListeners) {
                    chatListeners.add(listener);
                }
                Log.i(TAG, Trace.method("addChatListener")
                        .info("listener", listener.getClass().getSimpleName())
                        .info("size", chatListeners.size()));
            }
        });
    }

    @Override
    public void removeChatListener(@NonNull final ChatListener listener) {
        HMRContext.reportReturnCode("HMRRemoveChatObserver");
        HMRContext.work.async(new Runnable() {
            @Override
            public void run() {
                synchronized (chatListeners) {
                    chatListeners.remove(listener);
                }
                Log.i(TAG, Trace.method("removeChatListener")
                        .info("listener", listener.getClass().getSimpleName())
                        .info("size", chatListeners.size()));
            }
        });
    }

    @Override
    public void addMessageListener(@Nullable final Chat chat, @NonNull final MessageListener listener) {
        HMRContext.reportReturnCode("HMRAddChatMessageObserver");
        HMRContext.work.async(new Runnable() {
            @Override
            public void run() {
                if (chat == null) {
                    commonMsgListeners.add(listener);
                    return;
                }
                Set<MessageListener> listeners = msgListeners.get(chat.getTarget());
                if (listeners == null) {
                    listeners = new HashSet<>();
                    msgListeners.put(chat.getTarget(), listeners);
                }

                listeners.add(listener);

                Log.i(TAG, Trace.method("addMessageListener")
                        .info("chat", chat)
                        .info("listener", listener.getClass().getSimpleName())
                        .info("size", chatListeners.size()));
            }
        });
    }

    @Override
    public void removeMessageListener(@Nullable final Chat chat, @NonNull final MessageListener listener) {
        HMRContext.reportReturnCode("HMRRemoveChatMessageObserver");
        HMRContext.work.async(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, Trace.method("removeMessageListener")
                        .info("chat", chat)
                        .info("listener", listener.getClass().getSimpleName())
                        .info("size", chatListeners.size()));

                if (chat == null) {
                    commonMsgListeners.remove(listener);
                    return;
                }

                Set<MessageListener> listeners = msgListeners.get(chat.getTarget());
                if (listeners == null) {
                    return;
                }

                listeners.remove(listener);
            }
        });
    }

    private void notifyAfterAddingChats(@NonNull final Chat chat) {
        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                synchronized (chatListeners) {
                    for (ChatListener l : chatListeners) {
                        l.afterCreatingChat(chat);
                        l.afterAddChat(chat);
                        l.afterUpdateChats(getChats());
                    }
                }
            }
        });
    }

    private void notifyAfterRemovingChats(@NonNull final Chat chat) {
        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                synchronized (chatListeners) {
                    for (ChatListener l : chatListeners) {
                        l.beforeRemovingChat(chat);
                        l.afterUpdateChats(getChats());
                    }
                }
            }
        });
    }

    private void notifyUpdateChat(@NonNull final Chat chat) {
        if (chatListeners.size() == 0) {
            return;
        }
        DispatchQueue.main.sync(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, Trace.method("notifyUpdateChat")
                        .info("target", chat.getTarget().getId()));
                synchronized (chatListeners) {
                    for (ChatListener l : chatListeners) {
                        l.afterUpdateChat(chat);
                        l.afterUpdateChats(getChats());
                    }
                }
            }
        });
    }

    private void iterateMessageListeners(final Chat chat, final MessageListenersVisitor visitor) {
        DispatchQueue.main.sync(new Runnable() {
            @Override
            public void run() {
                Set<MessageListener> listeners = new HashSet<>(commonMsgListeners);
                Set<MessageListener> specificListeners = msgListeners.get(chat.getTarget());
                if (specificListeners != null) {
                    listeners.addAll(specificListeners);
                }
                for (MessageListener l : listeners) {
                    visitor.visit(l);
                }
            }
        });
    }

    private void notifyAfterMessageAdding(@NonNull final Chat chat, @NonNull final Message message) {
        Log.i(TAG, Trace.method("notifyAfterMessageAdding")
                .info("target", chat.getTarget())
                .info("uuid", message.getUuid()));

        iterateMessageListeners(chat, new MessageListenersVisitor() {
            @Override
            public void visit(MessageListener listener) {
                listener.afterAddingMessage(chat, message);
            }

            @Override
            public String visitorName() {
                return "notifyAfterMessageAdding";
            }
        });
    }

    private void notifyUpdateMessage(@NonNull final Chat chat, final Message message) {
        iterateMessageListeners(chat, new MessageListenersVisitor() {
            @Override
            public void visit(MessageListener listener) {
                listener.afterUpdateMessage(chat, message);
            }

            @Override
            public String visitorName() {
                return "notifyUpdateMessage";
            }
        });
    }

    private void notifyBeforeMessagesRemoving(@NonNull final Chat chat, final List<Message> messages) {
        iterateMessageListeners(chat, new MessageListenersVisitor() {
            @Override
            public void visit(MessageListener listener) {
                listener.beforeRemovingMessages(chat, messages);
            }

            @Override
            public String visitorName() {
                return "notifyBeforeMessagesRemoving";
            }
        });
    }

    private void notifyAfterMessagesClear(@NonNull final Chat chat) {
        iterateMessageListeners(chat, new MessageListenersVisitor() {
            @Override
            public void visit(MessageListener listener) {
                listener.afterClearMessages(chat);
            }

            @Override
            public String visitorName() {
                return "notifyAfterMessagesClear";
            }
        });
    }

    @Override
    public void setChatFilter(Filter filter){
        HMRContext.reportReturnCode("HMRSetChatFilter");
        this.filter = filter;
    }

    private final ChatService.MessageServiceListener MESSAGE_SERVICE_LISTENER =
            new ChatService.MessageServiceListener() {
                @Override
                public void onMessageReceived(@NonNull final Message message) {
                    HMRContext.work.async(new Runnable() {
                        @Override
                        public void run() {
                            if(mustIgnoreMessage(message)){
                                return;
                            }
                            if (shouldIgnoreMessage(message)) {
                                return;
                            }
                            if(message.getStoreStrategy() != null
                                    && !message.getStoreStrategy().isLocalHistoryMessage()){
                                return;
                            }
                            ChatFlag chatFlag = setupConversationIfNeeded(message, true);
                            if (chatFlag == null) {
                                Log.w(TAG, Trace.method("onMessageReceived").msg("chat is null"));
                                return;
                            }
                            doAddOrUpdateMessage(chatFlag.getChat(), chatFlag.isAdd(), message, null);
                        }
                    });
                }

                @Override
                public void onMessageStateUpdated(@NonNull final Message message) {
                    HMRContext.work.async(new Runnable() {
                        @Override
                        public void run() {
                            if(mustIgnoreMessage(message)){
                                return;
                            }
                            if (shouldIgnoreMessage(message)) {
                                return;
                            }
                            if(message.getStoreStrategy() != null &&
                                    !message.getStoreStrategy().isLocalHistoryMessage()){
                                return;
                            }

                            if (message.getState() instanceof Init) {
                                ChatFlag chatFlag = setupConversationIfNeeded(message, false);
                                if (chatFlag == null) {
                                    Log.w(TAG, Trace.method("onMessageStateUpdated")
                                            .msg("state: [Init], chat is null"));
                                    return;
                                }
                                doAddOrUpdateMessage(chatFlag.getChat(), chatFlag.isAdd(), message, null);
                                HMR.getService(DBService.class)
                                        .execute(new DBActions().create(
                                                BeanMessage.fromMessage(message,
                                                        System.currentTimeMillis()),
                                                BeanMessage.pendingConfig()));
                            } else {
                                if (message.getState() instanceof Archived ||
                                        message.getState() instanceof Failed) {
                                    HMR.getService(DBService.class)
                                            .execute(new DBActions().deleteById(
                                                    BeanMessage.pendingConfig(),
                                                                                message.getUuid()));
                                }
                                Identifiable target = message.getTarget();
                                if (target == null) {
                                    return;
                                }
                                Chat chat = getChat(target);
                                if (chat != null) {
                                    addOrUpdateMessage(chat, message, null);
                                }
                            }
                        }
                    });
                }

                @Override
                public void onContentProgressUpdated(@NonNull final Message message) {

                }

            };


    private boolean mustIgnoreMessage(Message message) {
        return  IDType.CHAT_ROOM.equals(IDFactory.makeType(message.getTarget()));
    }
    private boolean shouldIgnoreMessage(@NonNull Message message) {
        return !this.filter.shouldAcceptMessage(message);
    }

    private ChatFlag setupConversationIfNeeded(Message message, boolean isReceive) {
        if ((Object) message.getReceiver() instanceof AppSession) {
            Log.i(TAG, Trace.method("parseBroadCastAppSessionChatMessage")
                    .msg("setupConversationIfNeeded")
                    .info("receiver type", ((AppSession) (Object) message.getReceiver()).getType())
                    .info("id", message.getReceiver().getId()));
        }
        Identifiable target = message.getTarget();
        if (target == null) {
            return null;
        }
        Chat conversation = getChat(target);
        if (conversation != null) {
            return new ChatFlag(conversation, false);
        }

        MessageStoreStrategy storeStrategy = message.getStoreStrategy();
        if(storeStrategy == null){
            storeStrategy =  new MessageStoreStrategy();
        }

        long unreadNum = 0;
        //isReceive字段为true，表这个Message是我接收的
        //isReceive字段为false，表这个Message是我发送的,本地收不到未读数
        //unreadCount字段为true，该消息开启未读统计
        if(isReceive && !HMR.isMe(message.getSender()) && storeStrategy.isUnreadCount()){
            unreadNum = 1;
        }

        Message msg = null;
        long timestamp = System.currentTimeMillis();
        if(storeStrategy.isLastMessage()){
            msg = message;
            timestamp = message.getTimestamp();
        }

        final Chat finalChat = ChatUtils.newChat(target, null, unreadNum, msg,
                timestamp, 0, new LinkedHashSet<String>());

        if (finalChat == null) {
            return null;
        }
        synchronized (chats) {
            chats.add(finalChat);
        }
        HMR.getService(DBService.class)
                .execute(new DBActions()
                                .createTableIfNeeded(BeanChatMessage.chatMessageTableConfig(target))
                .createIfNotExists(BeanConversation.fromConversation(finalChat), null)
                .run("Hummer.Run.SetupConversationIfNeeded", new Runnable() {
                    @Override
                    public void run() {
                        Log.w(TAG, Trace.method("setupConversationIfNeeded").msg("Chat Created!"));
                        notifyAfterAddingChats(finalChat);
                    }
                }));
        return new ChatFlag(finalChat, true);
    }

    /** 对内存中的数据进行排序 */
    private void sort() {
        if (chats.size() < 2) {
            return;
        }

        synchronized (chats) {
            Collections.sort(chats, new Comparator<Chat>() {
                @Override
                public int compare(Chat c1, Chat c2) {
                    if (c1.getPriority() == c2.getPriority()) {
                        long x = c2.getTimestamp();
                        long y = c1.getTimestamp();
                        return (x < y) ? -1 : ((x == y) ? 0 : 1);
                    } else {
                        int x = c2.getPriority();
                        int y = c1.getPriority();
                        return (x < y) ? -1 : ((x == y) ? 0 : 1);
                    }
                }
            });
        }
    }

    private HMRCompletionArg createHMRCompletionArg(HMR.CompletionArg completion,
                                                    final String functionName ){
        final long currentTs = System.currentTimeMillis();
        final RequestId requestId = new RequestId(RequestIdBuilder.generateRequestId());
        return new HMRCompletionArg(requestId, new HMR.CompletionArg(){
            @Override
            public void onSuccess(Object obj) {
                if (completion != null) {
                    completion.onSuccess(obj);
                }
                HMRContext.reportReturnCode(functionName, currentTs);
            }

            @Override
            public void onFailed(Error err) {
                if(completion != null){
                    completion.onFailed(err);
                }
                HMRContext.reportReturnCode(functionName, currentTs, err);
            }
        });
    }

    private HMRCompletion createHMRCompletion(HMR.Completion completion, final String functionName ){
        final long currentTimestamp = System.currentTimeMillis();
        final RequestId requestId = new RequestId(RequestIdBuilder.generateRequestId());
        return  new HMRCompletion(requestId, new HMR.Completion(){
            @Override
            public void onSuccess() {
                if (completion != null) {
                    completion.onSuccess();
                }
                HMRContext.reportReturnCode(functionName, currentTimestamp);
            }

            @Override
            public void onFailed(Error err) {
                if (completion != null) {
                    completion.onFailed(err);
                }
                HMRContext.reportReturnCode(functionName, currentTimestamp, err);
            }
        });
    }

    private final List<Chat> chats = new ArrayList<>();

    private final Set<ChatListener> chatListeners = new HashSet<>();
    private final Map<Identifiable, Set<MessageListener>> msgListeners = new HashMap<>();
    private final Set<MessageListener> commonMsgListeners = new HashSet<>();

    private ChatStoreService.Filter filter = new ChatStoreService.Filter(){
        @Override
        public boolean shouldAcceptMessage(Message message) {
            IDType idType = IDFactory.makeType(message.getTarget());
            if(IDType.USER.equals(idType) || IDType.CHANNEL_ID.equals(idType)){
                return true;
            }else{
                return false;
            }
        }
    };
    interface MessageListenersVisitor {
        void visit(MessageListener listener);

        String visitorName();
    }
}
