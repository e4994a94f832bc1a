package com.syroren.im.model.chat.store;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How the core and the local store keep a message. The four wire flags map to the local store
 * as: persistent = kept in local history, count = counts as unread, squeeze = becomes the chat's
 * latest message; offline is for the core only. The default sets all four.
 */
public class MessageStoreStrategy {
    private final boolean isSqueeze;
    private final boolean isPersistent;
    private final boolean isCount;
    private final boolean isOffline;

    public MessageStoreStrategy() {
        this(true, true, true, true);
    }

    public MessageStoreStrategy(boolean isSqueeze, boolean isPersistent, boolean isCount, boolean isOffline) {
        this.isSqueeze = isSqueeze;
        this.isPersistent = isPersistent;
        this.isCount = isCount;
        this.isOffline = isOffline;
    }

    public boolean isOffline() {
        return isOffline;
    }

    public boolean isLocalHistoryMessage() {
        return isPersistent;
    }

    public boolean isUnreadCount() {
        return isCount;
    }

    public boolean isLastMessage() {
        return isSqueeze;
    }

    /**
     * Parses makeString's form. Null, "" (the legacy column default) or a malformed string give
     * the default strategy; a missing flag is true.
     */
    public static MessageStoreStrategy makeContent(String string) {
        if (TextUtils.isEmpty(string)) return new MessageStoreStrategy();
        try {
            JSONObject json = new JSONObject(string);
            return new MessageStoreStrategy(json.optBoolean("squeeze", true),
                    json.optBoolean("persistent", true), json.optBoolean("count", true),
                    json.optBoolean("offline", true));
        } catch (JSONException e) {
            return new MessageStoreStrategy();
        }
    }

    /**
     * "" for null.
     */
    public static String makeString(MessageStoreStrategy strategy) {
        if (strategy == null) return "";
        JSONObject json = new JSONObject();
        try {
            json.put("squeeze", strategy.isSqueeze);
            json.put("persistent", strategy.isPersistent);
            json.put("count", strategy.isCount);
            json.put("offline", strategy.isOffline);
        } catch (JSONException ignore) {
            // Only thrown for a null key.
        }
        return json.toString();
    }

    @Override
    public String toString() {
        return "MessageStoreStrategy{squeeze=" + isSqueeze + ", persistent=" + isPersistent
                + ", count=" + isCount + ", offline=" + isOffline + "}";
    }
}
