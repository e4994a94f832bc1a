/*
 * Converts chat_indexes rows to and from Chat objects. fromConversation flattens a Chat into
 * columns: the latest message goes through the shared codecs registry and the tags become JSON
 * array text. toConversation reverses this by parsing the name back into a target and decoding the
 * message with the stored type. The list helpers apply these one by one, in order.
 */
package com.syroren.im._internals;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syroren.im._internals.shared.CodecManager;
import com.syroren.im.model.Chat;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.id.IDFactory;
import com.syroren.im.model.id.Identifiable;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * One row per chat, keyed by the IDFactory string of its target. The latest message is kept as
 * text by the codec registered under its data type (SPChatStoreModuleLoader). The table is not the
 * older conversation_indexes, whose rows lack the columns after extra.
 */
@DatabaseTable(tableName = "chat_indexes")
public class BeanConversation implements Serializable {
    /**
     * Column names used by the field annotations below.
     */
    static final String FieldName = "name";
    static final String FieldExtra = "extra";
    static final String FieldUnreadNum = "unread_num";
    static final String FieldLatestMsgType = "latest_msg_type";
    static final String FieldLatestMsg = "latest_msg";
    static final String FieldTimestamp = "timestamp";
    static final String FieldPriority = "priority";
    static final String FieldTags = "tags";

    /**
     * fromConversation fills this with IDFactory.makeString, and toConversation parses it back
     * with IDFactory.makeId, so both sides must agree on the string form.
     */
    @DatabaseField(id = true, columnName = FieldName, unique = true)
    String name;
    @DatabaseField(columnName = FieldExtra)
    String extra;
    /**
     * The not-null number columns are Java primitives, so a bean that never sets them stores 0
     * rather than null.
     */
    @DatabaseField(columnName = FieldUnreadNum, dataType = DataType.LONG, canBeNull = false)
    long unreadNum;
    /**
     * Both latest-message columns stay null for a chat without a latest message, and
     * toConversation decodes only when both are present.
     */
    @DatabaseField(columnName = FieldLatestMsgType, dataType = DataType.STRING)
    String latestMsgType;
    @DatabaseField(columnName = FieldLatestMsg, dataType = DataType.STRING)
    String latestMsg;
    @DatabaseField(columnName = FieldTimestamp, dataType = DataType.LONG, canBeNull = false)
    long timestamp;
    @DatabaseField(columnName = FieldPriority, dataType = DataType.INTEGER, canBeNull = false)
    int priority;
    /**
     * JSON array of the tags.
     */
    @DatabaseField(columnName = FieldTags, dataType = DataType.STRING, canBeNull = false, defaultValue = "[]")
    String tags;

    /**
     * No-arg constructor for ORMLite to build rows from queries.
     */
    public BeanConversation() {
    }

    /**
     * Sets only the key and extra; counts, timestamp and priority stay 0 and tags stays null,
     * which parseTags reads as no tags.
     */
    public BeanConversation(@NonNull String name, @Nullable String extra) {
        this.name = name;
        this.extra = extra;
    }

    @Override
    public String toString() {
        return "BeanConversation{" + name + '}';
    }

    static BeanConversation fromConversation(@NonNull Chat conversation) {
        BeanConversation bean = new BeanConversation();
        bean.name = IDFactory.makeString(conversation.getTarget());
        bean.extra = conversation.getExtra();
        bean.unreadNum = conversation.getUnreadNum();
        Message latest = conversation.getLatestMsg();
        // With no latest message, both message columns keep their null defaults.
        if (latest != null) {
            // The data type is stored alongside the text so that loading can pick the same codec
            // to decode it.
            bean.latestMsgType = codecs.getDataType(latest);
            bean.latestMsg = codecs.encode(latest);
        }
        bean.timestamp = conversation.getTimestamp();
        bean.priority = conversation.getPriority();
        // For example, tags {"a", "b"} are stored as the text ["a","b"].
        bean.tags = new JSONArray(conversation.getTags()).toString();
        return bean;
    }

    /**
     * Null when the name no longer parses (ActFixConversationsIfNeeded deletes such rows). A
     * latest message that fails to decode is left out.
     */
    static Chat toConversation(@NonNull BeanConversation bean) {
        Identifiable target = IDFactory.makeId(bean.name);
        if (target == null) {
            return null;
        }
        Message latest = null;
        if (bean.latestMsgType != null && bean.latestMsg != null) {
            latest = codecs.decode(bean.latestMsgType, bean.latestMsg);
        }
        return ChatUtils.newChat(target, bean.extra, bean.unreadNum, latest, bean.timestamp,
                bean.priority, parseTags(bean.tags));
    }

    /**
     * Gives one bean per chat, in the input order.
     */
    static List<BeanConversation> fromConversations(@NonNull List<Chat> conversations) {
        List<BeanConversation> results = new ArrayList<>();
        for (Chat conversation : conversations) {
            results.add(fromConversation(conversation));
        }
        return results;
    }

    static List<Chat> toConversations(@NonNull List<BeanConversation> beans) {
        List<Chat> results = new ArrayList<>();
        for (BeanConversation bean : beans) {
            // A row whose name no longer parses adds a null entry, so the output has the same size
            // and order as the input.
            results.add(toConversation(bean));
        }
        return results;
    }

    /**
     * A LinkedHashSet keeps the stored order and drops repeats, so ["a","b","a"] gives {a, b}. If
     * a JSONException is thrown partway through, the tags already read are still returned.
     */
    private static Set<String> parseTags(String json) {
        Set<String> tags = new LinkedHashSet<>();
        try {
            // A null column is read as an empty array.
            JSONArray array = new JSONArray(json == null ? "[]" : json);
            for (int i = 0; i < array.length(); i++) {
                tags.add(array.getString(i));
            }
        } catch (JSONException e) {
            // A malformed column gives no tags.
        }
        return tags;
    }

    /**
     * Codecs of the latest message; SPChatStoreModuleLoader registers "chat_latest_message".
     */
    public static final CodecManager<String, String, Message> codecs = new CodecManager<>();
}
