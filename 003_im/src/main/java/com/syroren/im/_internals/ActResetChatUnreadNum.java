/*
 * Action that DBService runs to zero one chat's stored unread count. It reads the BeanConversation
 * row stored under the target's IDFactory string, sets unreadNum and writes the row back.
 */
package com.syroren.im._internals;

import com.syroren.im.db.DBService;
import com.syroren.im.model.id.IDFactory;
import com.syroren.im.model.id.Identifiable;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * Sets the stored unread number of the target's chat to 0. A missing row is left alone.
 */
final class ActResetChatUnreadNum implements DBService.Action {
    private final Identifiable target;

    ActResetChatUnreadNum(Identifiable target) {
        this.target = target;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) throws SQLException {
        Dao<BeanConversation, String> dao =
                (Dao<BeanConversation, String>) daoSet.create(null, BeanConversation.class);
        BeanConversation bean = dao.queryForId(IDFactory.makeString(target));
        // Null means no row under that string. The update is then skipped and process returns
        // without an error.
        if (bean != null) {
            bean.unreadNum = 0;
            // Writes back the whole row just read, so the row's other columns keep the values they
            // had.
            dao.update(bean);
        }
    }

    @Override
    public String toString() {
        return "Hummer.ActResetChatUnreadNum | target: " + target;
    }
}
