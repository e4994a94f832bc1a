/*
 * Builds one ORMLite query over the chat's message table from a FetchingClauses and stores the
 * decoded rows in results. The caller reads results after process has run. The sort direction
 * decides which end of the range a limit keeps: ascending keeps the oldest rows, and descending
 * keeps the newest, with the list reversed afterwards.
 */
package com.syroren.im._internals;

import androidx.annotation.NonNull;

import com.syroren.im.db.DBService;
import com.syroren.im.model.Chat;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.chat.store.FetchingClauses;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

/**
 * Reads a chat's messages. Results always come back in time order (msg_id), oldest first.
 */
public class ActFetchMessages implements DBService.Action {
    private final Chat chat;
    private final FetchingClauses clauses;

    /**
     * Null until process has run.
     */
    List<Message> results;

    ActFetchMessages(@NonNull Chat chat, @NonNull FetchingClauses clauses) {
        this.chat = chat;
        this.clauses = clauses;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) throws SQLException {
        DatabaseTableConfig<BeanChatMessage> tableLayout = BeanChatMessage.chatMessageTableConfig(chat.getTarget());
        QueryBuilder<BeanChatMessage, ?> builder = daoSet.create(tableLayout, null).queryBuilder();
        // Ascending when a top anchor is set, with or without a bottom anchor. Descending with a
        // bottom anchor alone or with no anchor.
        final boolean isAscendingOrder = clauses.topAnchor != null;
        Where<BeanChatMessage, ?> where = ChatUtils.whereChat(builder.where(), chat.getTarget());
        // Both anchor bounds are strict, so the anchor messages themselves never appear in the
        // results. The and() joins the bounds to the chat filter.
        if (clauses.topAnchor != null || clauses.bottomAnchor != null) {
            where.and();
            if (clauses.topAnchor != null) {
                // Anchors compare by msg_id (time, then uuid), so an anchor need not be stored.
                where.gt(BeanChatMessage.FIELD_MSG_ID, new SelectArg(ChatUtils.getMsgId(
                        clauses.topAnchor.getTimestamp(), clauses.topAnchor.getUuid())));
            }
            if (clauses.topAnchor != null && clauses.bottomAnchor != null) {
                where.and();
            }
            if (clauses.bottomAnchor != null) {
                where.lt(BeanChatMessage.FIELD_MSG_ID, new SelectArg(ChatUtils.getMsgId(
                        clauses.bottomAnchor.getTimestamp(), clauses.bottomAnchor.getUuid())));
            }
        }
        // When both anchors are set, the limit is ignored and the whole range between them is
        // returned.
        if ((clauses.topAnchor == null || clauses.bottomAnchor == null) && clauses.limitCount != null) {
            builder.limit(clauses.limitCount);
        }
        final String sortOrder = isAscendingOrder ? "ASC" : "DESC";
        builder.orderByRaw(BeanChatMessage.FIELD_MSG_ID + " " + sortOrder);
        List<BeanChatMessage> beanMessages = builder.query();
        results = BeanChatMessage.toMessages(beanMessages);
        // Example: msg_ids 1 to 10, bottom anchor 6, limit 3. The DESC query returns 5, 4, 3, and
        // the reverse gives 3, 4, 5.
        if (!isAscendingOrder) Collections.reverse(results);
    }

    @Override
    public String toString() {
        return "Hummer.FetchMessages | chat: " + chat.getTarget() + ", clauses: " + clauses;
    }
}
