package com.syroren.im._internals;

import com.syroren.im.Error;
import com.syroren.im.ErrorEnum;
import com.syroren.im.HMR;
import com.syroren.im._internals.utility.CompletionUtils;
import com.syroren.im._internals.utility.HMRCompletion;
import com.syroren.im.db.DBActions;
import com.syroren.im.db.DBService;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.id.IDFactory;
import com.syroren.im.model.id.Identifiable;
import com.syroren.im.service.ChatStoreService;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.LinkedHashSet;

/**
 * After the db file was upgraded, moves each chat's messages from its legacy table
 * (BeanMessage.conversationConfig) into its chat_message table and drops the legacy table. The
 * chats of the older conversation module's conversation_indexes table become chats of the chat
 * store, and that table is dropped. It runs through execute(act) without a completion, so it
 * reports to its own completion on every path.
 */
final class ActChatUpgrade implements DBService.Action {
    private static final String SQL_HAS_TABLE =
            "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?";
    private static final String OLDER_CHATS = "conversation_indexes";

    private final HMRCompletion completion;

    ActChatUpgrade(HMRCompletion completion) {
        this.completion = completion;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) {
        try {
            DBService dbService = HMR.getService(DBService.class);
            int oldVersion = dbService.getOldVersion();
            if (oldVersion > 0 && oldVersion < dbService.getNewVersion()) {
                Dao<BeanConversation, String> chats =
                        (Dao<BeanConversation, String>) daoSet.create(null, BeanConversation.class);
                for (BeanConversation chat : chats.queryForAll()) {
                    Identifiable target = IDFactory.makeId(chat.name);
                    if (target != null) {
                        moveLegacyMessages(helper, daoSet, chats, target);
                    }
                }
                if (chats.queryRawValue(SQL_HAS_TABLE, OLDER_CHATS) > 0) {
                    moveOlderChats(helper, daoSet, chats);
                }
            }
            CompletionUtils.dispatchSuccess(completion);
        } catch (Throwable t) {
            CompletionUtils.dispatchFailure(completion,
                    new Error(ErrorEnum.DB_ERROR, "Chat upgrade failed: " + t.getMessage()));
        }
    }

    /**
     * ChatStoreServiceImpl (sort 2) has read chat_indexes before this service (sort 4) opens, so each
     * older chat goes through addChat, which writes its row, keeps it in memory and tells the chat
     * listeners, and leaves a chat that is already there as it is.
     */
    private void moveOlderChats(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet,
                                Dao<BeanConversation, String> chats) throws SQLException {
        ChatStoreService store = HMR.getService(ChatStoreService.class);
        for (String[] row : chats.queryRaw("SELECT " + BeanConversation.FieldName + ", "
                + BeanConversation.FieldExtra + " FROM " + OLDER_CHATS).getResults()) {
            Identifiable target = IDFactory.makeId(row[0]);
            if (target != null) {
                Message latest = moveLegacyMessages(helper, daoSet, chats, target);
                store.addChat(ChatUtils.newChat(target, row[1], 0, latest,
                        latest != null ? latest.getTimestamp() : System.currentTimeMillis(), 0,
                        new LinkedHashSet<String>()), null);
            }
        }
        chats.executeRaw("DROP TABLE " + OLDER_CHATS);
    }

    /**
     * Returns the newest message moved, or null when none was.
     */
    @SuppressWarnings("unchecked")
    private Message moveLegacyMessages(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet,
                                       Dao<BeanConversation, String> chats, Identifiable target)
            throws SQLException {
        DatabaseTableConfig<BeanMessage> legacy = BeanMessage.conversationConfig(target);
        if (chats.queryRawValue(SQL_HAS_TABLE, legacy.getTableName()) == 0) {
            return null;
        }
        // An older chat that addChat has not seen yet has no chat_message table.
        new DBActions().createTableIfNeeded(BeanChatMessage.chatMessageTableConfig(target))
                .process(helper, daoSet);
        Dao<BeanChatMessage, String> dao = (Dao<BeanChatMessage, String>) daoSet.create(
                BeanChatMessage.chatMessageTableConfig(target), null);
        Message latest = null;
        for (BeanMessage row : daoSet.create(legacy, null).queryForAll()) {
            Message message = row.deleted ? null : BeanMessage.toMessage(row);
            if (message != null) {
                dao.createIfNotExists(BeanChatMessage.fromMessage(message));
                if (latest == null || message.getTimestamp() > latest.getTimestamp()) {
                    latest = message;
                }
            }
        }
        new DBActions().dropTableIfExist(legacy).process(helper, daoSet);
        return latest;
    }

    @Override
    public String toString() {
        return "Hummer.ActChatUpgrade";
    }
}
