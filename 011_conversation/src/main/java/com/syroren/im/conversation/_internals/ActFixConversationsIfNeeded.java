package com.syroren.im.conversation._internals;

import com.syroren.im.db.DBService;
import com.syroren.im.id.IDFactory;
import com.syroren.im.id.Identifiable;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

/**
 * Reconciles conversation_indexes with the per-conversation message tables. Every step swallows
 * SQLException, so the repair is best effort. A failure reading the index skips the whole pass.
 */
public final class ActFixConversationsIfNeeded implements DBService.Action {

    @SuppressWarnings("unchecked")
    @Override
    public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) {
        try {
            Dao dispatcher = daoSet.create(null, BeanConversation.class);
            List<BeanConversation> conversations = dispatcher.queryForAll();
            // Names IDFactory can't parse are dropped along with their table. The rest get their
            // message table recreated if it is missing.
            for (BeanConversation conversation : conversations) {
                Identifiable target = IDFactory.fromString(conversation.name);
                if (target == null) {
                    dropIllegalConversation(helper, daoSet, conversation);
                } else {
                    recoverMissingMessageTable(helper, daoSet, target);
                }
            }
        } catch (SQLException ex) {
            // Ignores
        }
    }

    /**
     * conversation_indexes 表中有记录但对应的消息表不存在时，补建该消息表。
     */
    private void recoverMissingMessageTable(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet, Identifiable target) {
        DatabaseTableConfig tableLayout = BeanMessage.conversationConfig(target);
        try {
            // The query serves only as an existence probe. Any SQLException is taken to mean the
            // table is missing.
            daoSet.create(tableLayout, null).queryRaw("SELECT * FROM " + tableLayout.getTableName() + " LIMIT 1");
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

    private void dropIllegalConversation(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet, BeanConversation conversation) {
        // Delete record
        try {
            Dao dispatcher = daoSet.create(null, BeanConversation.class);
            dispatcher.deleteById(conversation.name);
        } catch (SQLException ex) {
            // Ignore
        }
        // Drop table
        try {
            // conversationConfig needs a parsed target, so the name is built by hand with the same
            // "conversation_" prefix. The true flag makes dropTable ignore errors such as a
            // missing table.
            DatabaseTableConfig tableLayout = new DatabaseTableConfig();
            tableLayout.setTableName("conversation_" + conversation.name);
            tableLayout.setDataClass(BeanMessage.class);
            TableUtils.dropTable(helper.getConnectionSource(), tableLayout, true);
            DaoManager.clearDaoCache();
        } catch (SQLException ex) {
            // Ignore
        }
    }

    @Override
    public String toString() {
        return "Hummer.FixConversationsIfNeeded";
    }
}
