package com.syroren.im._internals;

import com.syroren.im.db.DBService;
import com.syroren.im.model.id.IDFactory;
import com.syroren.im.model.id.Identifiable;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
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
            // Ids IDFactory can't parse are dropped. The rest get their message table recreated
            // if it is missing. The tables are shared by several targets, so none is dropped.
            for (BeanConversation conversation : conversations) {
                Identifiable target = IDFactory.makeId(conversation.id);
                if (target == null) {
                    dropIllegalConversation(daoSet, conversation);
                } else {
                    recoverMissingMessageTable(helper, target);
                }
            }
        } catch (SQLException ex) {
            // Ignores
        }
    }

    private void recoverMissingMessageTable(OrmLiteSqliteOpenHelper helper, Identifiable target) {
        try {
            TableUtils.createTableIfNotExists(helper.getConnectionSource(),
                    BeanChatMessage.chatMessageTableConfig(target));
            // The schema may have changed, so later lookups don't reuse DAOs made before.
            DaoManager.clearDaoCache();
        } catch (SQLException ex) {
            // Ignore
        }
    }

    @SuppressWarnings("unchecked")
    private void dropIllegalConversation(DBService.DaoSet daoSet, BeanConversation conversation) {
        try {
            Dao dispatcher = daoSet.create(null, BeanConversation.class);
            dispatcher.deleteById(conversation.id);
        } catch (SQLException ex) {
            // Ignore
        }
    }

    @Override
    public String toString() {
        return "Hummer.FixConversationsIfNeeded";
    }
}
