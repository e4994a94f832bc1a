package com.syroren.im._internals;

import androidx.annotation.NonNull;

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
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One row per chat, keyed by the IDFactory string of its target. The latest message is kept as
 * text by the codec registered under its data type (SPChatStoreModuleLoader).
 */
@DatabaseTable(tableName = "chat_indexes")
public class BeanConversation implements Serializable {
    static final String FieldId = "id";
    static final String FieldExtra = "extra";
    static final String FieldUnreadNum = "unread_num";
    static final String FieldLatestMsgType = "latest_msg_type";
    static final String FieldLatestMsg = "latest_msg";
    static final String FieldTimestamp = "timestamp";
    static final String FieldPriority = "priority";
    static final String FieldTags = "tags";

    @DatabaseField(columnName = FieldId, dataType = DataType.STRING, id = true)
    String id;
    @DatabaseField(columnName = FieldExtra, dataType = DataType.STRING)
    String extra;
    @DatabaseField(columnName = FieldUnreadNum, dataType = DataType.LONG, canBeNull = false)
    long unreadNum;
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

    @Override
    public String toString() {
        return "BeanConversation{" + id + '}';
    }

    static BeanConversation fromConversation(@NonNull Chat chat) {
        BeanConversation bean = new BeanConversation();
        bean.id = IDFactory.makeString(chat.getTarget());
        bean.extra = chat.getExtra();
        bean.unreadNum = chat.getUnreadNum();
        Message latest = chat.getLatestMsg();
        if (latest != null) {
            bean.latestMsgType = codecs.getDataType(latest);
            bean.latestMsg = codecs.encode(latest);
        }
        bean.timestamp = chat.getTimestamp();
        bean.priority = chat.getPriority();
        bean.tags = new JSONArray(chat.getTags()).toString();
        return bean;
    }

    /**
     * Null when the id no longer parses (ActFixConversationsIfNeeded deletes such rows). A latest
     * message that fails to decode is left out.
     */
    static Chat toConversation(@NonNull BeanConversation bean) {
        Identifiable target = IDFactory.makeId(bean.id);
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

    private static Set<String> parseTags(String json) {
        Set<String> tags = new LinkedHashSet<>();
        try {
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
