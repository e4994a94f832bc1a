package com.syroren.im._internals;

import com.syroren.im.db.DBService;
import com.syroren.im.model.id.IDFactory;
import com.syroren.im.model.id.Identifiable;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

/**
 * Reconciles the chat rows with the chat_message tables. Every step swallows SQLException, so the
 * repair is best effort. A failure reading the rows (no table yet) skips the whole pass.
 */
public final class ActFixConversationsIfNeeded implements DBService.Action {

    @SuppressWarnings("unchecked")
    @Override
    public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) {
        try {
            Dao dispatcher = daoSet.create(null, BeanConversation.class);
            List<BeanConversation> conversations = dispatcher.queryForAll();
            // Names IDFactory can't parse are dropped. The rest get their message table recreated
            // if it is missing. The tables are shared by several targets, so none is dropped.
            for (BeanConversation conversation : conversations) {
                Identifiable target = IDFactory.makeId(conversation.name);
                if (target == null) {
                    dropIllegalConversation(daoSet, conversation);
                } else {
                    recoverMissingMessageTable(helper, daoSet, target);
                }
            }
        } catch (SQLException ex) {
            // Ignores
        }
    }

    /**
     * 会话表中有记录但对应的消息表不存在时，补建该消息表。
     */
    private void recoverMissingMessageTable(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet, Identifiable target) {
        DatabaseTableConfig tableLayout = BeanChatMessage.chatMessageTableConfig(target);
        try {
            // The query serves only as an existence probe. Any SQLException is taken to mean the
            // table is missing.
            GenericRawResults probe = daoSet.create(tableLayout, null).queryRaw("SELECT * FROM " + tableLayout.getTableName() + " LIMIT 1");
            try {
                probe.close();
            } catch (Exception closeEx) {
                // Ignore
            }
        } catch (SQLException ex) {
            // Ignore.
            try {
                TableUtils.createTableIfNotExists(helper.getConnectionSource(), tableLayout);
            } catch (SQLException ex1) {
                // Ignore
            }
            // The schema changed, so the DAO cache is cleared and later lookups don't reuse DAOs
            // made before the change.
            DaoManager.clearDaoCache();
        }
    }

    @SuppressWarnings("unchecked")
    private void dropIllegalConversation(DBService.DaoSet daoSet, BeanConversation conversation) {
        // Delete record
        try {
            Dao dispatcher = daoSet.create(null, BeanConversation.class);
            dispatcher.deleteById(conversation.name);
        } catch (SQLException ex) {
            // Ignore
        }
    }

    @Override
    public String toString() {
        return "Hummer.FixConversationsIfNeeded";
    }
}
