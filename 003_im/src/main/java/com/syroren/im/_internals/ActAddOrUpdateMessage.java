package com.syroren.im._internals;

import com.syroren.im.db.DBService;
import com.syroren.im.model.Chat;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.chat.store.MessageStoreStrategy;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;

/**
 * Inserts the message into its chat's table. If its uuid is already stored, the whole row is
 * rewritten.
 */
public final class ActAddOrUpdateMessage implements DBService.Action {

    public interface Callback {
        void afterSaved(boolean inserted);
    }

    private final Chat chat;
    private final Message message;
    private final Callback completion;

    ActAddOrUpdateMessage(Chat chat, Message message, Callback completion) {
        this.chat = chat;
        this.message = message;
        this.completion = completion;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) throws SQLException {
        // BeanChatMessage.fromMessage needs a strategy; a message built without one gets the
        // default the chat store assumes for it.
        if (message.getStoreStrategy() == null) {
            message.setStoreStrategy(new MessageStoreStrategy());
        }
        BeanChatMessage target = BeanChatMessage.fromMessage(message);
        DatabaseTableConfig<BeanChatMessage> tableLayout = BeanChatMessage.chatMessageTableConfig(chat.getTarget());
        boolean inserting = !((Dao<BeanChatMessage, String>) daoSet.create(tableLayout, null)).idExists(target.id);
        // The callback gets the flag after the write: true for insert, false for update.
        if (inserting) {
            daoSet.create(tableLayout, null).create(target);
            completion.afterSaved(true);
        } else {
            daoSet.create(tableLayout, null).update(target);
            completion.afterSaved(false);
        }
    }

    @Override
    public String toString() {
        return "Hummer.ActAddOrUpdateMessage | chat: " + chat.getTarget() + ", message: " + message;
    }
}
