package com.syroren.im.conversation._internals;

import android.support.annotation.NonNull;

import com.syroren.im.HMR;
import com.syroren.im.db.DBService;
import com.syroren.im.services.chat.ChatMessage;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

/**
 * Loads every row of pending_chat_messages and hands them to the acceptor as ChatMessages. It does
 * so in one call, even when the table is empty.
 */
public class ActGetPendingChatMessages implements DBService.Action {

    interface Acceptor {
        void onAcquired(List<ChatMessage> pmessages);
    }

    private final Acceptor acceptor;

    ActGetPendingChatMessages(@NonNull Acceptor acceptor) {
        this.acceptor = acceptor;
    }

    @Override
    public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) {
        DatabaseTableConfig<BeanMessage> tableLayout = BeanMessage.pendingConfig();
        @SuppressWarnings("unchecked")
        List<BeanMessage> beanMessages = daoSet.create(tableLayout, null)
                .queryForAll();
        List<HMR.Message> dbmessages = BeanMessage.toMessages(beanMessages);
        List<ChatMessage> pmessages = new ArrayList<>();
        for (HMR.Message dbmessage : dbmessages) {
            // Every pending row must decode to a ChatMessage. Any other type fails the assertion,
            // and the acceptor is never called.
            Assert.assertTrue(
                    "pending_chat_messages表中存入了错误的消息: " + dbmessage,
                    dbmessage instanceof ChatMessage);
            pmessages.add((ChatMessage) dbmessage);
        }
        acceptor.onAcquired(pmessages);
    }

    @Override
    public String toString() {
        return "Hummer." + getClass().getSimpleName();
    }
}
