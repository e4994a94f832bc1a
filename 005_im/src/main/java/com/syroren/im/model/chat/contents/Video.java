/*
 * Describes video content: the video's url, byte size, width, height and duration, plus a cover
 * image with its own url, size and a thumbnail url. Instances come only from create, and the
 * registered codec (type id 4) stores them as one JSON object. Every field except coverThumbUrl is
 * fixed at construction. coverThumbUrl starts null and is set later through its setter, which is
 * why decode applies it after create. Validation checks only that the video url is non-empty.
 */
package com.syroren.im.model.chat.contents;

import android.text.TextUtils;

import com.syroren.im.Error;
import com.syroren.im.ErrorEnum;
import com.syroren.im.model.chat.CodecManager;
import com.syroren.im.model.chat.Content;

import org.json.JSONObject;

/**
 * Video content with its cover image, type id 4. Stored as a JSON object.
 */
public class Video extends Content {
    private final String url;
    private final long size;
    private final int width;
    private final int height;
    private final int duration;
    private final String coverUrl;
    /**
     * This is not final and is not a create parameter. It stays null until setCoverThumbUrl is
     * called, as decode does.
     */
    private String coverThumbUrl;
    private final int coverWidth;
    private final int coverHeight;

    /**
     * The constructor is private, so create is the only way in, and decode goes through create as
     * well.
     */
    private Video(String url, long size, int width, int height, int duration,
                  String coverUrl, int coverWidth, int coverHeight) {
        this.url = url;
        this.size = size;
        this.width = width;
        this.height = height;
        this.duration = duration;
        this.coverUrl = coverUrl;
        this.coverWidth = coverWidth;
        this.coverHeight = coverHeight;
    }

    /**
     * The paths (local files or urls) become the video and cover urls.
     */
    public static Video create(String path, long size, int width, int height, int duration,
                               String coverPath, int coverWidth, int coverHeight) {
        return new Video(path, size, width, height, duration, coverPath, coverWidth, coverHeight);
    }

    public String getUrl() {
        return url;
    }

    public long getSize() {
        return size;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getDuration() {
        return duration;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getCoverThumbUrl() {
        return coverThumbUrl;
    }

    public void setCoverThumbUrl(String coverThumbUrl) {
        this.coverThumbUrl = coverThumbUrl;
    }

    public int getCoverWidth() {
        return coverWidth;
    }

    public int getCoverHeight() {
        return coverHeight;
    }

    @Override
    public Error validContent() {
        // Only the url is checked. Zero sizes, dimensions or duration and empty cover fields still
        // pass.
        return TextUtils.isEmpty(url) ? new Error(ErrorEnum.INVALID_PARAMETER, "Invalid Video Url") : null;
    }

    public static void registerCodecs() {
        Content.registerCodec(new CodecManager.Codec<Integer, String, Content>() {
            @Override
            public Integer getDataType() {
                return 4;
            }

            @Override
            public Class<? extends Content> getModelClass() {
                return Video.class;
            }

            @Override
            public String encode(Content content) throws Throwable {
                Video video = (Video) content;
                // The key names must match the ones decode reads. If coverThumbUrl is null,
                // JSONObject.put removes that key instead of writing it, so a decoded copy gets an
                // empty string there instead of null.
                return new JSONObject()
                        .put("url", video.url)
                        .put("size", video.size)
                        .put("width", video.width)
                        .put("height", video.height)
                        .put("duration", video.duration)
                        .put("coverUrl", video.coverUrl)
                        .put("coverThumbUrl", video.coverThumbUrl)
                        .put("coverWidth", video.coverWidth)
                        .put("coverHeight", video.coverHeight)
                        .toString();
            }

            @Override
            public Content decode(String data) throws Throwable {
                // A malformed string makes this constructor throw JSONException, which leaves
                // decode through its throws clause.
                JSONObject json = new JSONObject(data);
                // Missing keys fall back to an empty string for text and 0 for numbers, so a
                // partial object still decodes. For example, an object with only "url" gives size
                // 0, 0x0, duration 0 and an empty cover url.
                Video video = create(json.optString("url"), json.optLong("size"),
                        json.optInt("width"), json.optInt("height"), json.optInt("duration"),
                        json.optString("coverUrl"), json.optInt("coverWidth"), json.optInt("coverHeight"));
                video.setCoverThumbUrl(json.optString("coverThumbUrl"));
                return video;
            }
        });
    }

    @Override
    public String toString() {
        return "Video{url='" + url + "', size=" + size + ", " + width + "x" + height
                + ", duration=" + duration + ", coverUrl='" + coverUrl + "', coverThumbUrl='"
                + coverThumbUrl + "', cover " + coverWidth + "x" + coverHeight + "}";
    }
}
