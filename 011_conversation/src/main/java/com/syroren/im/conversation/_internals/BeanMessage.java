package com.syroren.im.conversation._internals;

import com.syroren.im.HMR;
import com.syroren.im.id.IDFactory;
import com.syroren.im.id.Identifiable;
import com.syroren.im.shared.CodecManager;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Row layout shared by every conversation table and by pending_chat_messages. key is the primary
 * key, and type names the codec used to decode content.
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
    /**
     * Soft-delete flag set by ActRemoveMessages. Fetches skip rows where it is true.
     */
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
     * One table per conversation, named "conversation_" plus the target's IDFactory string. The
     * same string is the conversation_indexes key, so the two must change together.
     */
    static DatabaseTableConfig<BeanMessage> conversationConfig(Identifiable target) {
        DatabaseTableConfig<BeanMessage> layout = new DatabaseTableConfig<>();
        layout.setTableName("conversation_" + IDFactory.toString(target));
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
     * The stored type string picks the decoder, so the id getDataType returns must stay the same
     * for rows already stored.
     */
    static HMR.Message toMessage(BeanMessage ms) {
        return BeanMessage.codecs.decode(ms.type, new DBMessageData(ms.key, ms.content));
    }

    static List<HMR.Message> toMessages(List<BeanMessage> wrappers) {
        List<HMR.Message> results = new ArrayList<>();
        for (BeanMessage beanMessage : wrappers) {
            results.add(toMessage(beanMessage));
        }
        return results;
    }

    static List<BeanMessage> fromMessages(List<HMR.Message> own) {
        List<BeanMessage> results = new ArrayList<>();
        for (HMR.Message dbMessage : own) {
            // Each message is stamped at its own call, so one batch may carry different
            // timestamps.
            results.add(fromMessage(dbMessage, System.currentTimeMillis()));
        }
        return results;
    }

    static BeanMessage fromMessage(HMR.Message ms, Long timestamp) {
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
     * Shared registry used to write rows, to read them back, and to compute the keys used as fetch
     * anchors and removal targets.
     */
    public static final CodecManager<String, BeanMessage.DBMessageData, HMR.Message> codecs = new CodecManager<>();
}
