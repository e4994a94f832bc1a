/*
 * Audio content made of a url and a duration in seconds or other units the caller picks.
 * registerCodecs adds a type-3 codec to Content, which turns it into and out of a JSON object with
 * "url" and "duration" keys. Without that registration, Content.makeString gives "" for an Audio.
 */
package com.syroren.im.model.chat.contents;

import android.text.TextUtils;

import com.syroren.im.Error;
import com.syroren.im.ErrorEnum;
import com.syroren.im.model.chat.CodecManager;
import com.syroren.im.model.chat.Content;

import org.json.JSONObject;

/**
 * Audio content, type id 3. Stored as a JSON object.
 */
public class Audio extends Content {
    private final String url;
    private final int duration;

    private Audio(String url, int duration) {
        this.url = url;
        this.duration = duration;
    }

    /**
     * The path (local file or url) becomes the audio url.
     */
    public static Audio create(String path, int duration) {
        // No checks here; validContent reports an empty url when the message is sent.
        return new Audio(path, duration);
    }

    public String getUrl() {
        return url;
    }

    public int getDuration() {
        return duration;
    }

    @Override
    public Error validContent() {
        // Only the url is checked, so a duration of 0 or less passes.
        return TextUtils.isEmpty(url) ? new Error(ErrorEnum.INVALID_PARAMETER, "Invalid Audio Url") : null;
    }

    public static void registerCodecs() {
        Content.registerCodec(new CodecManager.Codec<Integer, String, Content>() {
            @Override
            public Integer getDataType() {
                return 3;
            }

            @Override
            public Class<? extends Content> getModelClass() {
                return Audio.class;
            }

            @Override
            public String encode(Content content) throws Throwable {
                Audio audio = (Audio) content;
                // A null url is left out of the JSON, since put with a null value removes the key.
                return new JSONObject()
                        .put("url", audio.url)
                        .put("duration", audio.duration)
                        .toString();
            }

            @Override
            public Content decode(String data) throws Throwable {
                // A malformed string throws JSONException out of decode.
                JSONObject json = new JSONObject(data);
                // Missing keys become "" and 0, so "{}" decodes to an Audio with url "" and
                // duration 0, which then fails validContent.
                return create(json.optString("url"), json.optInt("duration"));
            }
        });
    }

    @Override
    public String toString() {
        return "Audio{url='" + url + "', duration=" + duration + "}";
    }
}
