package com.syroren.im.conversation._internals;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syroren.im.conversation.Conversation;
import com.syroren.im.id.IDFactory;
import com.syroren.im.id.Identifiable;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One row per conversation, keyed by the IDFactory string of its target. The message table name is
 * built from the same string.
 */
@DatabaseTable(tableName = "conversation_indexes")
public class BeanConversation implements Serializable {
    static final String FieldName = "name";
    static final String FieldExtra = "extra";

    @DatabaseField(id = true, columnName = FieldName, unique = true)
    String name;
    @DatabaseField(columnName = FieldExtra)
    String extra;

    /**
     * No-arg constructor for ORMLite to build rows from queries.
     */
    public BeanConversation() {
    }

    public BeanConversation(@NonNull String name, @Nullable String extra) {
        this.name = name;
        this.extra = extra;
    }

    @Override
    public String toString() {
        return "BeanConversation{" + name + '}';
    }

    static BeanConversation fromConversation(@NonNull Conversation conversation) {
        BeanConversation bean = new BeanConversation();
        bean.name = IDFactory.toString(conversation.getTarget());
        bean.extra = conversation.getExtra();
        return bean;
    }

    /**
     * If IDFactory.fromString returns null, the Conversation gets a null target.
     * ActFixConversationsIfNeeded deletes such rows.
     */
    static Conversation toConversation(@NonNull BeanConversation bean) {
        Identifiable target = IDFactory.fromString(bean.name);
        return new Conversation(target, bean.extra);
    }

    static List<BeanConversation> fromConversations(@NonNull List<Conversation> conversations) {
        List<BeanConversation> results = new ArrayList<>();
        for (Conversation conversation : conversations) {
            results.add(fromConversation(conversation));
        }
        return results;
    }

    static List<Conversation> toConversations(@NonNull List<BeanConversation> beans) {
        List<Conversation> results = new ArrayList<>();
        for (BeanConversation bean : beans) {
            results.add(toConversation(bean));
        }
        return results;
    }
}
