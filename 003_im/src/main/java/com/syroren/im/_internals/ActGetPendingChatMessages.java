package com.syroren.im._internals;

import androidx.annotation.NonNull;

import com.syroren.im.db.DBService;
import com.syroren.im.model.chat.Message;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.List;

/**
 * Loads every row of pending_chat_messages and hands them to the acceptor as Messages. It does
 * so in one call, even when the table is empty.
 */
public class ActGetPendingChatMessages implements DBService.Action {

    interface Acceptor {
        void onAcquired(List<Message> messages);
    }

    private final Acceptor acceptor;

    ActGetPendingChatMessages(@NonNull Acceptor acceptor) {
        this.acceptor = acceptor;
    }

    @Override
    public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) throws SQLException {
        DatabaseTableConfig<BeanMessage> tableLayout = BeanMessage.pendingConfig();
        @SuppressWarnings("unchecked")
        List<BeanMessage> beanMessages = daoSet.create(tableLayout, null)
                .queryForAll();
        acceptor.onAcquired(BeanMessage.toMessages(beanMessages));
    }

    @Override
    public String toString() {
        return "Hummer." + getClass().getSimpleName();
    }
}
