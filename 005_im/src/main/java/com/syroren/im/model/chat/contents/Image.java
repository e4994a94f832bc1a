/*
 * Image content: url, width and height are fixed by create, and thumbUrl can be set later.
 * registerCodecs adds a type-1 codec to Content that writes all four into one JSON object and
 * reads them back.
 */
package com.syroren.im.model.chat.contents;

import android.text.TextUtils;

import com.syroren.im.Error;
import com.syroren.im.ErrorEnum;
import com.syroren.im.model.chat.CodecManager;
import com.syroren.im.model.chat.Content;

import org.json.JSONObject;

/**
 * Image content, type id 1. Stored as a JSON object.
 */
public class Image extends Content {
    private final String url;
    /**
     * Not final, because decode and other callers set it after create.
     */
    private String thumbUrl;
    private final int width;
    private final int height;

    private Image(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    /**
     * The path (local file or url) becomes the image url.
     */
    public static Image create(String path, int width, int height) {
        return new Image(path, width, height);
    }

    public String getUrl() {
        return url;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public Error validContent() {
        // Only the url is required. A width or height of 0 passes, and so does a missing
        // thumbnail.
        return TextUtils.isEmpty(url) ? new Error(ErrorEnum.INVALID_PARAMETER, "Invalid Image Url") : null;
    }

    public static void registerCodecs() {
        Content.registerCodec(new CodecManager.Codec<Integer, String, Content>() {
            @Override
            public Integer getDataType() {
                return 1;
            }

            @Override
            public Class<? extends Content> getModelClass() {
                return Image.class;
            }

            @Override
            public String encode(Content content) throws Throwable {
                Image image = (Image) content;
                // A null url or thumbUrl is left out, since put with a null value removes the key.
                return new JSONObject()
                        .put("url", image.url)
                        .put("thumbUrl", image.thumbUrl)
                        .put("width", image.width)
                        .put("height", image.height)
                        .toString();
            }

            @Override
            public Content decode(String data) throws Throwable {
                JSONObject json = new JSONObject(data);
                // A missing width or height reads as 0, and a missing url as "".
                Image image = create(json.optString("url"), json.optInt("width"), json.optInt("height"));
                // A missing thumbUrl becomes "", so an image that had no thumbnail comes back with
                // "" rather than null.
                image.setThumbUrl(json.optString("thumbUrl"));
                return image;
            }
        });
    }

    @Override
    public String toString() {
        // A null thumbUrl prints as the text null, e.g. "Image{url='a.jpg', thumbUrl='null',
        // 640x480}".
        return "Image{url='" + url + "', thumbUrl='" + thumbUrl + "', " + width + "x" + height + "}";
    }
}
