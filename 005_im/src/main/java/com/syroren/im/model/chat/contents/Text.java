/*
 * Wraps a string as message content and registers its codec under type id 0. Encoding returns the
 * string unchanged and decoding wraps it again, so the stored data and the text are the same.
 * Validation refuses only a null text, so an empty string passes.
 */
package com.syroren.im.model.chat.contents;

import com.syroren.im.Error;
import com.syroren.im.ErrorEnum;
import com.syroren.im.model.chat.CodecManager;
import com.syroren.im.model.chat.Content;

/**
 * Text content, type id 0. Its string form is the text itself.
 */
public class Text extends Content {
    private final String text;

    public Text(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public Error validContent() {
        return text == null ? new Error(ErrorEnum.INVALID_PARAMETER, "Invalid Text") : null;
    }

    public static void registerCodecs() {
        Content.registerCodec(new CodecManager.Codec<Integer, String, Content>() {
            @Override
            public Integer getDataType() {
                return 0;
            }

            @Override
            public Class<? extends Content> getModelClass() {
                return Text.class;
            }

            @Override
            public String encode(Content content) {
                return ((Text) content).text;
            }

            @Override
            public Content decode(String data) {
                // Decoding cannot fail. A null data string gives a Text that validContent then
                // reports as an invalid parameter.
                return new Text(data);
            }
        });
    }

    @Override
    public String toString() {
        return "Text{" + text + "}";
    }
}
