package com.syroren.im._internals;

import com.syroren.im._internals.shared.CodecManager;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.id.IDFactory;
import com.syroren.im.model.id.Identifiable;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Row layout of pending_chat_messages (messages still being sent) and of the legacy per-chat
 * tables. key is the primary key (the uuid), and type names the codec used to decode content.
 */
public final class BeanMessage implements Serializable {
    static final String FieldKey = "key";
    static final String FieldTimestamp = "ts";
    static final String FieldType = "type";
    static final String FieldContent = "content";
    static final String FieldDelFlag = "deleted";

    @DatabaseField(columnName = FieldKey, dataType = DataType.STRING, id = true)
    String key;
    @DatabaseField(columnName = FieldTimestamp, dataType = DataType.LONG, canBeNull = false)
    long ts;
    @DatabaseField(columnName = FieldType, dataType = DataType.STRING, canBeNull = false)
    String type;
    @DatabaseField(columnName = FieldContent, dataType = DataType.STRING, canBeNull = false)
    String content;
    @DatabaseField(columnName = FieldDelFlag, dataType = DataType.BOOLEAN, canBeNull = false)
    boolean deleted;

    @SuppressWarnings("unused")
    public BeanMessage() {
        // Required
    }

    /**
     * A null ts leaves the field at 0.
     */
    private BeanMessage(String key, String type, String content, Long ts) {
        this.content = content;
        this.key = key;
        this.type = type;
        this.deleted = false;
        if (ts != null) {
            this.ts = ts;
        }
    }

    @Override
    public String toString() {
        return "BeanMessage{" + key + ", " + type + ", " + content + "}";
    }

    /**
     * Legacy table of one chat, named "conversation_" plus the target's IDFactory string.
     */
    static DatabaseTableConfig<BeanMessage> conversationConfig(Identifiable target) {
        DatabaseTableConfig<BeanMessage> layout = new DatabaseTableConfig<>();
        layout.setTableName("conversation_" + IDFactory.makeString(target));
        layout.setDataClass(BeanMessage.class);
        return layout;
    }

    static DatabaseTableConfig<BeanMessage> pendingConfig() {
        DatabaseTableConfig<BeanMessage> layout = new DatabaseTableConfig<>();
        layout.setTableName("pending_chat_messages");
        layout.setDataClass(BeanMessage.class);
        return layout;
    }

    /**
     * The stored type string picks the decoder. Null when it fails (logged by codecs).
     */
    static Message toMessage(BeanMessage ms) {
        return BeanMessage.codecs.decode(ms.type, new DBMessageData(ms.key, ms.content));
    }

    /**
     * Rows that fail to decode are left out.
     */
    static List<Message> toMessages(List<BeanMessage> wrappers) {
        List<Message> results = new ArrayList<>();
        for (BeanMessage beanMessage : wrappers) {
            Message message = toMessage(beanMessage);
            if (message != null) {
                results.add(message);
            }
        }
        return results;
    }

    static BeanMessage fromMessage(Message ms, Long timestamp) {
        DBMessageData obj = BeanMessage.codecs.encode(ms);
        String typeId = BeanMessage.codecs.getDataType(ms);
        return new BeanMessage(obj.key, typeId, obj.content, timestamp);
    }

    public static class DBMessageData {
        public final String key;
        public final String content;

        public DBMessageData(String key, String content) {
            this.key = key;
            this.content = content;
        }
    }

    /**
     * Shared registry used to write rows and to read them back.
     */
    public static final CodecManager<String, BeanMessage.DBMessageData, Message> codecs = new CodecManager<>();
}
