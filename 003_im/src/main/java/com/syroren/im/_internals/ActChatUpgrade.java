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
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;

/**
 * After the db file was upgraded, moves each chat's messages from its legacy table
 * (BeanMessage.conversationConfig) into its chat_message table and drops the legacy table. Chat
 * rows are left alone. It runs through execute(act) without a completion, so it reports to its
 * own completion on every path.
 */
final class ActChatUpgrade implements DBService.Action {
    private static final String SQL_HAS_TABLE =
            "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?";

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
            }
            CompletionUtils.dispatchSuccess(completion);
        } catch (Throwable t) {
            CompletionUtils.dispatchFailure(completion,
                    new Error(ErrorEnum.DB_ERROR, "Chat upgrade failed: " + t.getMessage()));
        }
    }

    @SuppressWarnings("unchecked")
    private void moveLegacyMessages(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet,
                                    Dao<BeanConversation, String> chats, Identifiable target)
            throws SQLException {
        DatabaseTableConfig<BeanMessage> legacy = BeanMessage.conversationConfig(target);
        if (chats.queryRawValue(SQL_HAS_TABLE, legacy.getTableName()) == 0) {
            return;
        }
        Dao<BeanChatMessage, String> dao = (Dao<BeanChatMessage, String>) daoSet.create(
                BeanChatMessage.chatMessageTableConfig(target), null);
        for (BeanMessage row : daoSet.create(legacy, null).queryForAll()) {
            Message message = row.deleted ? null : BeanMessage.toMessage(row);
            if (message != null) {
                dao.createIfNotExists(BeanChatMessage.fromMessage(message));
            }
        }
        new DBActions().dropTableIfExist(legacy).process(helper, daoSet);
    }

    @Override
    public String toString() {
        return "Hummer.ActChatUpgrade";
    }
}
