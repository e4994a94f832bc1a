package com.syroren.im._internals;

import com.syroren.im.db.DBService;
import com.syroren.im.model.Chat;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.chat.store.MessageStoreStrategy;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * Inserts the message into its chat's table, or rewrites the whole row when its uuid is already
 * stored, then tells the callback which of the two it did.
 */
final class ActAddOrUpdateMessage implements DBService.Action {

    public interface Callback {
        void afterSaved(boolean isAdding);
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
        BeanChatMessage bean = BeanChatMessage.fromMessage(message);
        Dao<BeanChatMessage, String> dao = (Dao<BeanChatMessage, String>) daoSet.create(
                BeanChatMessage.chatMessageTableConfig(chat.getTarget()), null);
        boolean isAdding = !dao.idExists(bean.id);
        if (isAdding) {
            dao.create(bean);
        } else {
            dao.update(bean);
        }
        completion.afterSaved(isAdding);
    }

    @Override
    public String toString() {
        return "Hummer.ActAddOrUpdateMessage | chat: " + chat.getTarget() + ", message: " + message;
    }
}
