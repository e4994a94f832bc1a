/*
 * Defines the ORMLite row for one chat message and converts between that row and the model
 * `Message`. Rows live in a table per chat, named from a hash of the chat target. `fromMessage`
 * flattens ids, state, push content, store strategy and content into strings, and writes `kvExtra`
 * as JSON object text. `toMessage` reverses this. It reads `newContent` when that column is
 * non-empty and otherwise falls back to the legacy `content` column. `fromMessage` always writes
 * the new column and leaves the legacy one empty.
 */
package com.syroren.im._internals;

import android.text.TextUtils;

import com.syroren.im._internals.chatsvc.IdentifiableHelper;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.Trace;
import com.syroren.im.model.chat.Content;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.chat.PushContent;
import com.syroren.im.model.chat.states.StateFactory;
import com.syroren.im.model.chat.store.MessageStoreStrategy;
import com.syroren.im.model.id.IDFactory;
import com.syroren.im.model.id.Identifiable;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class BeanChatMessage implements Serializable
{
  // region fields

  // - uniq per message -
  @DatabaseField(columnName = FIELD_ID, dataType = DataType.STRING, id = true)
  String    id;
  // - search index -
  @DatabaseField(columnName = FIELD_SENDER, dataType = DataType.STRING, canBeNull = false, index = true)
  String    sender;
  @DatabaseField(columnName = FIELD_RECEIVER, dataType = DataType.STRING, canBeNull = false, index = true)
  String    receiver;
  /**
   * Milliseconds; `fromMessage` replaces values below 1 with the current time, so stored rows
   * never hold 0 or negatives.
   */
  @DatabaseField(columnName = FIELD_TIMESTAMP, dataType = DataType.LONG, canBeNull = false)
  long      timestamp;
  // - meta -
  @DatabaseField(columnName = FIELD_STATE, dataType = DataType.STRING, canBeNull = false)
  String    state;
  // - extra -
  @DatabaseField(columnName = FIELD_APP_EXTRA, dataType = DataType.STRING, canBeNull = false, defaultValue = "")
  String    appExtra;
  /**
   * JSON object text of string pairs, or "" when the message has no key-value extras.
   */
  @DatabaseField(columnName = FIELD_KV_EXTRA, dataType = DataType.STRING, canBeNull = false, defaultValue = "")
  String    kvExtra;
  // - push content data -
  @DatabaseField(columnName = FIELD_PUSH_CONTENT, dataType = DataType.STRING, canBeNull = false, defaultValue = "")
  String    pushContent;
  // - content data -
  @DatabaseField(columnName = FIELD_CONTENT_TYPE, dataType = DataType.INTEGER, canBeNull = false)
  int       contentType;
  /**
   * @deprecated 废弃字段 This is a deprecated field
   */
  @DatabaseField(columnName = FIELD_CONTENT, dataType = DataType.STRING, canBeNull = false)
  String    content;
  /**
   * `fromMessage` always fills this column; `toMessage` treats an empty value as a row written in
   * the older format and reads `content` instead.
   */
  @DatabaseField(columnName = FIELD_NEW_CONTENT, dataType = DataType.STRING, canBeNull = false, defaultValue = "")
  String    newContent;

  // - misc -
  @DatabaseField(columnName = FIELD_DELETED, dataType = DataType.BOOLEAN, canBeNull = false)
  boolean   deleted;
  /**
   * 标记是否为最后一条消息，默认值为 true <br/> Mark whether it is the last message, default value is true
   */
  @DatabaseField(columnName = FIELD_IS_LAST_MESSAGE, dataType = DataType.BOOLEAN, canBeNull = false, defaultValue = "true")
  boolean   isLastMessage;
  /**
   * Serialized form of the message's store strategy; its `isLastMessage` flag is also copied into
   * the `isLastMessage` column.
   */
  @DatabaseField(columnName = FILED_STORE_STRATEGY, dataType = DataType.STRING, canBeNull = false, defaultValue = "")
  String    storeStrategy;
  /**
   * Derived from the same timestamp and uuid stored in this row, via `ChatUtils.getMsgId`.
   */
  @DatabaseField(columnName = FIELD_MSG_ID, dataType = DataType.STRING, canBeNull = false, index = true)
  String    msgId;

  // endregion

  // region fields index

  @SuppressWarnings("unused")
  static final String FIELD_ID = "id";
  @SuppressWarnings("unused")
  static final String FIELD_SENDER            = "sender";
  @SuppressWarnings("unused")
  static final String FIELD_RECEIVER          = "receiver";
  @SuppressWarnings("unused")
  static final String FIELD_TIMESTAMP         = "timestamp";
  @SuppressWarnings("unused")
  static final String FIELD_STATE             = "state";
  @SuppressWarnings("unused")
  static final String FIELD_APP_EXTRA         = "app_extra";
  @SuppressWarnings("unused")
  static final String FIELD_KV_EXTRA          = "kv_extra";
  @SuppressWarnings("unused")
  static final String FIELD_PUSH_CONTENT      = "push_content";
  @SuppressWarnings("unused")
  static final String FIELD_CONTENT_TYPE      = "content_type";
  @SuppressWarnings({"unused", "DeprecatedIsStillUsed"})
  @Deprecated
  static final String FIELD_CONTENT           = "content";
  @SuppressWarnings("unused")
  static final String FIELD_NEW_CONTENT       = "new_content";
  @SuppressWarnings("unused")
  static final String FIELD_MSG_ID            = "msg_id";
  @SuppressWarnings("unused")
  static final String FIELD_DELETED           = "deleted";
  @SuppressWarnings("unused")
  static final String FIELD_IS_LAST_MESSAGE   = "is_last_message";
  @SuppressWarnings("unused")
  static final String FILED_STORE_STRATEGY    = "store_strategy";

  // endregion

  // region constructor

  @SuppressWarnings("unused")
  public BeanChatMessage()
  {
  }

  /**
   * Used only by `fromMessage`; a new row always starts with `deleted` false.
   */
  private BeanChatMessage(String id, String sender, String receiver, long timestamp,
                          String state, String appExtra, String kvExtra, String pushContent, int contentType,
                          String oldContent, String newContent,
                          boolean isLastMessage, String storeStrategy, String msgId)
  {
    this.id = id;
    this.sender = sender;
    this.receiver = receiver;
    this.timestamp = timestamp;
    this.state = state;
    this.appExtra = appExtra;
    this.kvExtra = kvExtra;
    this.pushContent = pushContent;
    this.contentType = contentType;
    this.content = oldContent;
    this.newContent = newContent;
    this.deleted = false;
    this.isLastMessage = isLastMessage;
    this.storeStrategy = storeStrategy;
    this.msgId = msgId;
  }
  
  // endregion
  
  // region config
  
  static DatabaseTableConfig<BeanChatMessage> chatMessageTableConfig(Identifiable target)
  {
    // Every message of one chat target maps to one table through this hash.
    return chatMessageTableConfig(IdentifiableHelper.hash(target));
  }
  
  static DatabaseTableConfig<BeanChatMessage> chatMessageTableConfig(int chatHashCode)
  {
    DatabaseTableConfig<BeanChatMessage> config = new DatabaseTableConfig<>();
    // A hash of 12345 gives "chat_message_12345"; a negative hash such as -7 gives
    // "chat_message_-7".
    String tableName = "chat_message_" + chatHashCode;
    config.setTableName(tableName);
    config.setDataClass(BeanChatMessage.class);
    return config;
  }
  
  // endregion
  
  // region convertor

  static Message toMessage(BeanChatMessage bean)
  {
    Message message = new Message();
    message.setUuid(bean.id);
    message.setTimestamp(bean.timestamp);
    message.setSender(IDFactory.makeId(bean.sender));
    message.setReceiver(IDFactory.makeId(bean.receiver));
    message.setState(StateFactory.makeState(bean.state));
    message.setPushContent(PushContent.makeContent(bean.pushContent));
    message.setStoreStrategy(MessageStoreStrategy.makeContent(bean.storeStrategy));

    // An empty `newContent` marks a row from the older format, whose payload is the plain string
    // in `content`.
    if (TextUtils.isEmpty(bean.newContent))
    {
      message.setContent(Content.makeStringContent(bean.contentType, bean.content));
    }
    else
    {
      message.setContent(Content.makeContent(bean.contentType, bean.newContent));
    }

    message.setAppExtra(bean.appExtra);
    if (!TextUtils.isEmpty(bean.kvExtra))
    {
      try
      {
        // Each value is read with `getString` into a String map.
        JSONObject object = new JSONObject(bean.kvExtra);
        Map<String, String> map = new HashMap<>(object.length());
        for (Iterator<String> keys = object.keys(); keys.hasNext(); )
        {
          String key = keys.next();
          String val = object.getString(key);
          map.put(key, val);
        }
        message.setKvExtra(map);
      }
      catch (JSONException e)
      {
        // On a parse failure the error is logged and `kvExtra` is left unset on the message,
        // rather than set to an empty map.
        Log.e(TAG, Trace.method("toMessage")
                        .info("kvExtra", bean.kvExtra)
                        .info("parse error", e.getMessage()));
      }
    }
    else
    {
      // An empty column yields an immutable empty map, so callers get an empty map instead of null
      // here.
      message.setKvExtra(Collections.emptyMap());
    }

    return message;
  }

  static List<Message> toMessages(List<BeanChatMessage> beans)
  {
    List<Message> list = new ArrayList<>();
    for (BeanChatMessage bean : beans)
    {
      Message dst = toMessage(bean);
      if (dst != null)
      {
        list.add(dst);
      }
    }
    return list;
  }

  static BeanChatMessage fromMessage(Message src)
  {
    // A timestamp of 0 becomes `System.currentTimeMillis()`; the adjusted value feeds both the
    // `timestamp` column and the derived `msgId`.
    long timestamp = src.getTimestamp() >= 1 ? src.getTimestamp(): System.currentTimeMillis();
    String kvExtra = "";
    // A null or empty map leaves `kvExtra` as "", matching the column default.
    if (src.getKvExtra() != null && src.getKvExtra().size() > 0)
    {
      JSONObject json = new JSONObject(src.getKvExtra());
      kvExtra = json.toString();
    }
    // The legacy `content` argument is passed as "", so `toMessage` on this row always takes the
    // `newContent` branch.
    return new BeanChatMessage(src.getUuid(),
                               IDFactory.makeString(src.getSender()),
                               IDFactory.makeString(src.getReceiver()),
                               timestamp,
                               StateFactory.makeString(src.getState()),
                               src.getAppExtra() == null ? "" : src.getAppExtra(),
                               kvExtra,
                               PushContent.makeString(src.getPushContent()),
                               Content.getDataType(src.getContent()),
                               "",
                               Content.makeString(src.getContent()),
                               src.getStoreStrategy().isLastMessage(),
                               MessageStoreStrategy.makeString(src.getStoreStrategy()),
                               ChatUtils.getMsgId(timestamp, src.getUuid()));
  }

  // endregion

  @Override
  public String toString()
  {
    // Prints only the id, not the message payload.
    final StringBuilder sb = new StringBuilder("BeanChatMessage{");
    sb.append("id='").append(id).append('\'');
    sb.append('}');
    return sb.toString();
  }
  
  private static final String TAG = "BeanChatMessage";
}
