package com.syroren.im.conversation._internals;

import android.support.annotation.NonNull;

import com.syroren.im.HMR;
import com.syroren.im.conversation.Conversation;
import com.syroren.im.conversation.FetchingClauses;
import com.syroren.im.db.DBService;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Reads a conversation's messages, skipping soft-deleted rows. Results always come back in rowId
 * order, oldest first.
 */
public class ActFetchMessages implements DBService.Action {
    private final Conversation conversation;
    private final FetchingClauses clauses;

    List<HMR.Message> results;

    ActFetchMessages(@NonNull Conversation conversation, @NonNull FetchingClauses clauses) {
        this.conversation = conversation;
        this.clauses = clauses;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) {
        DatabaseTableConfig<BeanMessage> tableLayout = BeanMessage.conversationConfig(conversation.getTarget());
        String tableName = tableLayout.getTableName();
        QueryBuilder<BeanMessage, String> builder = daoSet.create(tableLayout, null).queryBuilder();
        // With a top anchor, the nearest rows after it are wanted, so the query ascends. Otherwise
        // it descends, so a limit keeps the newest rows. For example, limit 20 with no anchors
        // returns the latest 20.
        final boolean isAscendingOrder = clauses.topAnchor != null;
        Where<BeanMessage, String> where = builder.where();
        where.ne(BeanMessage.FieldDelFlag, true);
        if (clauses.topAnchor != null || clauses.bottomAnchor != null) {
            where.and();
            if (clauses.topAnchor != null) {
                BeanMessage.DBMessageData beanMessage = BeanMessage.codecs.encode(clauses.topAnchor);
                // If the anchor key isn't in this table, the subquery yields NULL. The comparison
                // is then never true, and nothing is returned.
                String sql = String.format(Locale.US, "rowId > (SELECT rowId FROM %s WHERE key=?)", tableName);
                where.raw(sql, new SelectArg(SqlType.STRING, beanMessage.key));
            }
            if (clauses.topAnchor != null && clauses.bottomAnchor != null) {
                where.and();
            }
            if (clauses.bottomAnchor != null) {
                BeanMessage.DBMessageData beanMessage = BeanMessage.codecs.encode(clauses.bottomAnchor);
                String sql = String.format(Locale.US, "rowId < (SELECT rowId FROM %s WHERE key=?)", tableName);
                where.raw(sql, new SelectArg(SqlType.STRING, beanMessage.key));
            }
        }
        // Two anchors already bound the range, so the limit applies only with one anchor or none.
        if ((clauses.topAnchor == null || clauses.bottomAnchor == null) && clauses.limitCount != null) {
            builder.limit(clauses.limitCount);
        }
        final String sortOrder = isAscendingOrder ? "ASC" : "DESC";
        builder.orderByRaw("rowId " + sortOrder);
        //noinspection unchecked
        List<BeanMessage> beanMessages = builder.query();
        results = BeanMessage.toMessages(beanMessages);
        // Descending results are flipped back so callers always see oldest first.
        if (!isAscendingOrder) Collections.reverse(results);
    }

    @Override
    public String toString() {
        return "Hummer.FetchMessages | conversation: " + conversation + ", clauses: " + clauses;
    }
}
