/*
 * Action that DBService runs to write a new priority into one chat's stored row. It reads the
 * BeanConversation row under the target's IDFactory string, sets priority and updates the row. No
 * range check happens here, so the value is stored as given.
 */
package com.syroren.im._internals;

import com.syroren.im.db.DBService;
import com.syroren.im.model.id.IDFactory;
import com.syroren.im.model.id.Identifiable;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * Stores the priority of the target's chat. A missing row is left alone.
 */
final class ActUpdateChatPriority implements DBService.Action {
    private final Identifiable target;
    private final int priority;

    ActUpdateChatPriority(Identifiable target, int priority) {
        this.target = target;
        this.priority = priority;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) throws SQLException {
        Dao<BeanConversation, String> dao =
                (Dao<BeanConversation, String>) daoSet.create(null, BeanConversation.class);
        // Null when no row exists for the target. The update is then skipped and process throws
        // nothing, so the caller gets no sign that nothing was written.
        BeanConversation bean = dao.queryForId(IDFactory.makeString(target));
        if (bean != null) {
            bean.priority = priority;
            dao.update(bean);
        }
    }

    @Override
    public String toString() {
        return "Hummer.ActUpdateChatPriority | target: " + target + ", priority: " + priority;
    }
}
