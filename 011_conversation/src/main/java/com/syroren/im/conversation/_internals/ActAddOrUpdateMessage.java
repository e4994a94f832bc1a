package com.syroren.im.conversation._internals;

import com.syroren.im.HMR;
import com.syroren.im.conversation.Conversation;
import com.syroren.im.db.DBService;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.util.Locale;

/**
 * Inserts the message into its conversation's table. If its key is already stored, only the
 * content column is rewritten.
 */
public final class ActAddOrUpdateMessage implements DBService.Action {

    public interface Callback {
        void beforeSaved(boolean inserting);

        void afterSaved(boolean inserted);
    }

    private final Conversation conversation;
    private final HMR.Message message;
    private final Callback completion;

    ActAddOrUpdateMessage(Conversation conversation, HMR.Message message, Callback completion) {
        this.conversation = conversation;
        this.message = message;
        this.completion = completion;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) {
        // The timestamp is written only on insert. An update leaves ts, type and the deleted flag
        // as they were, so a soft-deleted message stays hidden.
        BeanMessage target = BeanMessage.fromMessage(message, System.currentTimeMillis());
        DatabaseTableConfig<BeanMessage> tableLayout = BeanMessage.conversationConfig(conversation.getTarget());
        boolean inserting = !daoSet.create(tableLayout, null).idExists(target.key);
        // The callback gets the same flag before and after the write: true for insert, false for
        // update.
        if (inserting) {
            completion.beforeSaved(true);
            daoSet.create(tableLayout, null).create(target);
            completion.afterSaved(true);
        } else {
            completion.beforeSaved(false);
            final String sql = String.format(Locale.US, "UPDATE %s SET %s=? WHERE key=?",
                    tableLayout.getTableName(), BeanMessage.FieldContent);
            daoSet.create(tableLayout, null).updateRaw(sql, target.content, target.key);
            completion.afterSaved(false);
        }
    }

    @Override
    public String toString() {
        return "Hummer.ActAddOrUpdateMessage | conversation: " + conversation + ", message: " + message;
    }
}
