package com.syroren.im._internals;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syroren.im.db.DBService;
import com.syroren.im.model.Chat;
import com.syroren.im.model.chat.Message;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Deletes the given messages from the chat's table; null or empty deletes all of the chat's
 * messages. The table is shared with other targets, so rows are always picked by sender and
 * receiver, never by clearing the table.
 */
final class ActRemoveMessages implements DBService.Action {
    private final Chat chat;
    private final Set<Message> messages;

    ActRemoveMessages(@NonNull Chat chat, @Nullable Set<Message> messages) {
        this.chat = chat;
        this.messages = messages;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) throws SQLException {
        Dao<BeanChatMessage, String> dao = (Dao<BeanChatMessage, String>) daoSet.create(
                BeanChatMessage.chatMessageTableConfig(chat.getTarget()), null);
        DeleteBuilder<BeanChatMessage, String> builder = dao.deleteBuilder();
        Where<BeanChatMessage, String> where = ChatUtils.whereChat(builder.where(), chat.getTarget());
        if (messages != null && messages.size() > 0) {
            List<SelectArg> uuids = new ArrayList<>();
            for (Message message : messages) {
                uuids.add(new SelectArg(message.getUuid()));
            }
            where.and().in(BeanChatMessage.FIELD_ID, uuids);
        }
        builder.delete();
    }

    @Override
    public String toString() {
        return "Hummer.ActRemoveMessages | chat: " + chat.getTarget() + ", messages: " + messages;
    }
}
