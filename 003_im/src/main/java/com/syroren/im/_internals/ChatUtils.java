package com.syroren.im._internals;

import com.syroren.im.HMR;
import com.syroren.im.model.Chat;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.id.IDFactory;
import com.syroren.im.model.id.Identifiable;
import com.syroren.im.model.id.User;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Locale;
import java.util.Set;

final class ChatUtils {

    /**
     * Null when the target is null or has no IDFactory string (it could not be stored).
     */
    static Chat newChat(Identifiable target, String extra, long unreadNum, Message latestMsg,
                        long timestamp, int priority, Set<String> tags) {
        if (IDFactory.makeString(target) == null) {
            return null;
        }
        return new Chat(target, extra, unreadNum, latestMsg, timestamp, priority, tags);
    }

    /**
     * Zero-padded timestamp, then uuid, so comparing two ids as strings orders them by time.
     */
    static String getMsgId(long timestamp, String uuid) {
        return String.format(Locale.US, "%019d_%s", timestamp, uuid);
    }

    /**
     * Adds one clause that selects the target's rows of its chat_message table, which it shares
     * with other targets: for a user, the messages between that user and me; else the messages
     * sent to the target.
     */
    static <ID> Where<BeanChatMessage, ID> whereChat(Where<BeanChatMessage, ID> where,
                                                     Identifiable target) throws SQLException {
        String chat = IDFactory.makeString(target);
        if (!(target instanceof User)) {
            return where.eq(BeanChatMessage.FIELD_RECEIVER, new SelectArg(chat));
        }
        String me = IDFactory.makeString(HMR.getMe());
        return where.or(
                where.and(where.eq(BeanChatMessage.FIELD_SENDER, new SelectArg(me)),
                        where.eq(BeanChatMessage.FIELD_RECEIVER, new SelectArg(chat))),
                where.and(where.eq(BeanChatMessage.FIELD_SENDER, new SelectArg(chat)),
                        where.eq(BeanChatMessage.FIELD_RECEIVER, new SelectArg(me))));
    }
}
