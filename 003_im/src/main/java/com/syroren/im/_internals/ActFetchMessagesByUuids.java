/*
 * Action that DBService runs to load the messages of one chat whose uuids are in a given set.
 * After process returns, the caller reads them from messages. A single query on the chat's
 * chat_message table combines the chat's own rows from whereChat, an IN filter on the id column
 * and an ascending order on the msg id column.
 */
package com.syroren.im._internals;

import com.syroren.im.db.DBService;
import com.syroren.im.model.Chat;
import com.syroren.im.model.chat.Message;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Reads the chat's messages with the given uuids, oldest first. Unknown uuids are skipped.
 */
final class ActFetchMessagesByUuids implements DBService.Action {
    private final Chat chat;
    private final Set<String> uuids;

    /**
     * Filled only by process, so it is empty until the action has run. It also stays empty when no
     * uuid in the set matches a stored message.
     */
    final List<Message> messages = new ArrayList<>();

    ActFetchMessagesByUuids(Chat chat, Set<String> uuids) {
        this.chat = chat;
        this.uuids = uuids;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) throws SQLException {
        Dao<BeanChatMessage, String> dao = (Dao<BeanChatMessage, String>) daoSet.create(
                BeanChatMessage.chatMessageTableConfig(chat.getTarget()), null);
        QueryBuilder<BeanChatMessage, String> builder = dao.queryBuilder();
        List<SelectArg> args = new ArrayList<>();
        // Each uuid becomes its own bound SelectArg, so the values reach SQLite as parameters and
        // not as part of the SQL text.
        for (String uuid : uuids) {
            args.add(new SelectArg(uuid));
        }
        // The chat clause comes first because whereChat selects this target's rows in a table
        // other targets also use. Without it, the uuid of another chat's message would match too.
        ChatUtils.whereChat(builder.where(), chat.getTarget()).and().in(BeanChatMessage.FIELD_ID, args);
        builder.orderBy(BeanChatMessage.FIELD_MSG_ID, true);
        messages.addAll(BeanChatMessage.toMessages(builder.query()));
    }

    @Override
    public String toString() {
        return "Hummer.FetchMessagesByUuids | chat: " + chat.getTarget() + ", uuids: " + uuids;
    }
}
