package com.syroren.im.conversation._internals;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.syroren.im.HMR;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im.conversation.Conversation;
import com.syroren.im.conversation.RemovingClauses;
import com.syroren.im.db.DBService;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import junit.framework.Assert;

/**
 * Removes messages from a conversation's table according to RemovingClauses.
 */
public class ActRemoveMessages implements DBService.Action {
    private static final String TAG = "RemoveMessages";

    private final Conversation conversation;
    private final RemovingClauses clauses;

    ActRemoveMessages(@NonNull Conversation conversation, @NonNull RemovingClauses clauses) {
        this.clauses = clauses;
        this.conversation = conversation;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) {
        Log.i(TAG, Trace.once(conversation.getTarget().toString()));

        DatabaseTableConfig<BeanMessage> tableLayout = BeanMessage.conversationConfig(conversation.getTarget());
        Assert.assertNotNull(tableLayout.getTableName());
        // A null list means all: the table is cleared and its rows physically removed. An empty
        // list does nothing.
        if (clauses.messages == null) {
            TableUtils.clearTable(helper.getConnectionSource(), tableLayout);
        } else if (clauses.messages.size() > 0) {
            // Selected messages are only flagged as deleted. They still resolve as fetch anchors
            // but no longer appear in fetch results.
            final Dao<BeanMessage, String> dispatcher = daoSet.create(tableLayout, BeanMessage.class);

            List<String> keys = new ArrayList<>();
            List<String> placeholders = new ArrayList<>();
            for (HMR.Message message : clauses.messages) {
                BeanMessage.DBMessageData beanMessage = BeanMessage.codecs.encode(message);
                keys.add(beanMessage.key);
                placeholders.add("?");
            }
            // One placeholder per key, so three messages give "key IN (?,?,?)". The keys are bound
            // as arguments, not spliced into the SQL.
            String seq = TextUtils.join(",", placeholders);
            final String sql = String.format(Locale.US,
                    "UPDATE %s SET %s=1 WHERE key IN (%s)",
                    tableLayout.getTableName(), BeanMessage.FieldDelFlag, seq);
            dispatcher.updateRaw(sql, keys.toArray(new String[0]));
        }
    }

    @Override
    public String toString() {
        return "Hummer.ActRemoveMessages | conversation: " + conversation + ", clauses: " + clauses;
    }
}
