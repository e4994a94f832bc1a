/*
 * Offline push for a message, with a conversion to and from a JSON string for storage: makeString
 * writes title, content, iconUrl and, when present, the payload in Base64, and makeContent reads
 * the same keys back.
 */
package com.syroren.im.model.chat;

import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Offline push shown for a message. Stored as a JSON object with the payload in Base64.
 */
public class PushContent {
    private final String title;
    private final String content;
    private final byte[] payload;
    private final String iconUrl;

    public PushContent(String title, String content, byte[] payload, String iconUrl) {
        this.title = title;
        this.content = content;
        this.payload = payload;
        this.iconUrl = iconUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public byte[] getPayload() {
        return payload;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * Parses makeString's form; null for null, "" or a malformed string.
     */
    public static PushContent makeContent(String string) {
        if (TextUtils.isEmpty(string)) return null;
        try {
            JSONObject json = new JSONObject(string);
            // optString gives "" for a missing key, so a push stored without a payload comes back
            // with an empty byte array, not null.
            String payload = json.optString("payload");
            return new PushContent(json.optString("title"), json.optString("content"),
                    Base64.decode(payload, Base64.NO_WRAP), json.optString("iconUrl"));
        } catch (JSONException | IllegalArgumentException e) {
            // Both malformed JSON and an invalid Base64 payload end here, so the caller gets null
            // instead of an exception.
            return null;
        }
    }

    /**
     * "" for null.
     */
    public static String makeString(PushContent push) {
        if (push == null) return "";
        JSONObject json = new JSONObject();
        try {
            // With org.json, put with a null value removes the key, so null fields are left out
            // and makeContent reads them back as "".
            json.put("title", push.title);
            json.put("content", push.content);
            json.put("iconUrl", push.iconUrl);
            if (push.payload != null) {
                json.put("payload", Base64.encodeToString(push.payload, Base64.NO_WRAP));
            }
        } catch (JSONException ignore) {
            // Only thrown for a null key or a non-finite number.
        }
        return json.toString();
    }

    @Override
    public String toString() {
        // The payload is shown only as a byte count, e.g. "payload=12 bytes}".
        return "PushContent{title='" + title + "', content='" + content + "', iconUrl='" + iconUrl
                + "', payload=" + (payload == null ? 0 : payload.length) + " bytes}";
    }
}
