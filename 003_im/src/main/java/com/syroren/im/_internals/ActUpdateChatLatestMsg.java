/*
 * Action that DBService runs to work out a chat's latest message again from its chat_message table
 * and then store the chat's row. It changes the given Chat in memory through setLatestMsg before
 * BeanConversation.fromConversation builds the row. The row written therefore carries the new
 * latest message.
 */
package com.syroren.im._internals;

import com.syroren.im.db.DBService;
import com.syroren.im.model.Chat;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;

/**
 * Sets the chat's latest message to its newest stored message that may be one (null when none is
 * left) and stores the chat row.
 */
final class ActUpdateChatLatestMsg implements DBService.Action {
    private final Chat chat;

    ActUpdateChatLatestMsg(Chat chat) {
        this.chat = chat;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) throws SQLException {
        Dao<BeanChatMessage, String> dao = (Dao<BeanChatMessage, String>) daoSet.create(
                BeanChatMessage.chatMessageTableConfig(chat.getTarget()), null);
        QueryBuilder<BeanChatMessage, String> builder = dao.queryBuilder();
        // Only this chat's rows count, and among them only those whose is-last-message column is
        // true.
        ChatUtils.whereChat(builder.where(), chat.getTarget())
                .and().eq(BeanChatMessage.FIELD_IS_LAST_MESSAGE, new SelectArg(true));
        // Ordered by msg id descending, so queryForFirst returns the row with the greatest msg id,
        // or null when no row matches.
        BeanChatMessage latest = builder.orderBy(BeanChatMessage.FIELD_MSG_ID, false).queryForFirst();
        chat.setLatestMsg(latest == null ? null : BeanChatMessage.toMessage(latest));
        Dao<BeanConversation, String> chats =
                (Dao<BeanConversation, String>) daoSet.create(null, BeanConversation.class);
        // Replaces the row from all of the Chat's fields, so any other change made to this Chat
        // object is stored as well.
        chats.update(BeanConversation.fromConversation(chat));
    }

    @Override
    public String toString() {
        return "Hummer.ActUpdateChatLatestMsg | chat: " + chat.getTarget();
    }
}
