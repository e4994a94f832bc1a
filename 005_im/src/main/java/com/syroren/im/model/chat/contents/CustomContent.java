/*
 * Content that wraps opaque app bytes. registerCodecs adds a type-5 codec to Content whose string
 * form is the bytes in Base64 with no line breaks.
 */
package com.syroren.im.model.chat.contents;

import android.util.Base64;

import com.syroren.im.Error;
import com.syroren.im.ErrorEnum;
import com.syroren.im.model.chat.CodecManager;
import com.syroren.im.model.chat.Content;

/**
 * Raw app bytes, type id 5. Stored as Base64.
 */
public class CustomContent extends Content {
    private final byte[] data;

    public CustomContent(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public Error validContent() {
        // Only null is rejected: an empty array passes and encodes to "".
        return data == null ? new Error(ErrorEnum.INVALID_PARAMETER, "Invalid Custom Data") : null;
    }

    public static void registerCodecs() {
        Content.registerCodec(new CodecManager.Codec<Integer, String, Content>() {
            @Override
            public Integer getDataType() {
                return 5;
            }

            @Override
            public Class<? extends Content> getModelClass() {
                return CustomContent.class;
            }

            @Override
            public String encode(Content content) {
                byte[] data = ((CustomContent) content).data;
                // Null data gives null, which Content.makeString turns into "".
                return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
            }

            @Override
            public Content decode(String data) {
                // Base64.decode throws IllegalArgumentException on bad input. "" decodes to an
                // empty array, which counts as valid content.
                return new CustomContent(Base64.decode(data, Base64.NO_WRAP));
            }
        });
    }

    @Override
    public String toString() {
        return "CustomContent{" + (data == null ? 0 : data.length) + " bytes}";
    }
}
