package com.syroren.im._internals;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.Trace;
import com.syroren.im.db.DBService;
import com.syroren.im.model.Chat;
import com.syroren.im.model.chat.Message;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Removes the given messages from a chat's table; null or empty removes all of the chat's messages.
 */
public class ActRemoveMessages implements DBService.Action {
    private static final String TAG = "RemoveMessages";

    private final Chat chat;
    private final Set<Message> messages;

    ActRemoveMessages(@NonNull Chat chat, @Nullable Set<Message> messages) {
        this.messages = messages;
        this.chat = chat;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) throws SQLException {
        Log.i(TAG, Trace.method("process").info("target", chat.getTarget()));

        DatabaseTableConfig<BeanChatMessage> tableLayout = BeanChatMessage.chatMessageTableConfig(chat.getTarget());
        // The table is shared with other targets, so rows are always picked by sender and receiver,
        // never by clearing the table. A null or empty set means all of the chat's rows.
        final Dao<BeanChatMessage, String> dispatcher = (Dao<BeanChatMessage, String>) daoSet.create(tableLayout, null);
        DeleteBuilder<BeanChatMessage, String> builder = dispatcher.deleteBuilder();
        Where<BeanChatMessage, String> where = ChatUtils.whereChat(builder.where(), chat.getTarget());
        if (messages != null && messages.size() > 0) {
            List<SelectArg> keys = new ArrayList<>();
            for (Message message : messages) {
                keys.add(new SelectArg(message.getUuid()));
            }
            where.and().in(BeanChatMessage.FIELD_ID, keys);
        }
        builder.delete();
    }

    @Override
    public String toString() {
        return "Hummer.ActRemoveMessages | chat: " + chat.getTarget() + ", messages: " + messages;
    }
}
