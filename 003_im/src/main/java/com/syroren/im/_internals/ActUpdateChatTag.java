package com.syroren.im._internals;

import com.syroren.im.db.DBService;
import com.syroren.im.model.id.IDFactory;
import com.syroren.im.model.id.Identifiable;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import org.json.JSONArray;

import java.sql.SQLException;
import java.util.Set;

/**
 * Stores the tags of the target's chat (null stores none). A missing row is left alone.
 */
final class ActUpdateChatTag implements DBService.Action {
    private final Identifiable target;
    private final String tags;

    ActUpdateChatTag(Identifiable target, Set<String> tags) {
        this.target = target;
        // Copied now: the chat's set may change before this runs.
        this.tags = tags == null ? "[]" : new JSONArray(tags).toString();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) throws SQLException {
        Dao<BeanConversation, String> dao =
                (Dao<BeanConversation, String>) daoSet.create(null, BeanConversation.class);
        BeanConversation bean = dao.queryForId(IDFactory.makeString(target));
        if (bean != null) {
            bean.tags = tags;
            dao.update(bean);
        }
    }

    @Override
    public String toString() {
        return "Hummer.ActUpdateChatTag | target: " + target + ", tags: " + tags;
    }
}
