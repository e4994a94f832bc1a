package com.syroren.im.model.chat;

import android.util.Base64;

import com.syroren.im.Error;

/**
 * Base of every message content. Holds the string codecs the content kinds register (used to
 * store messages): type ids 0 text, 1 image, 3 audio, 4 video, 5 custom; ids of 10000 and above
 * are app contents, whose string form is their data in Base64.
 */
public class Content {

    public Content() {
    }

    public void setProgress(ContentProgress progress) {
        this.progress = progress;
    }

    /**
     * Upload or download progress reported by the core; null until reported.
     */
    public ContentProgress getProgress() {
        return progress;
    }

    /**
     * Null when the content can be sent, else the reason it cannot.
     */
    public Error validContent() {
        return null;
    }

    public static void registerCodec(CodecManager.Codec<Integer, String, Content> codec) {
        codecs.register(codec);
    }

    /**
     * Builds a content from its type id and string form; null for a null string, an unknown type
     * or a malformed string.
     */
    public static Content makeContent(int type, String data) {
        if (data == null) return null;
        if (type >= AppContent.MIN_TYPE) {
            try {
                return new AppContent(type, Base64.decode(data, Base64.NO_WRAP));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return codecs.decode(type, data);
    }

    /**
     * Reads the deprecated content column, which kept the same string forms as makeString.
     */
    public static Content makeStringContent(int type, String legacy) {
        return makeContent(type, legacy);
    }

    /**
     * Type id of the content; -1 for null or a kind without a codec.
     */
    public static int getDataType(Content content) {
        if (content == null) return -1;
        if (content instanceof AppContent) return ((AppContent) content).getType();
        Integer type = codecs.getDataType(content);
        return type == null ? -1 : type;
    }

    /**
     * String form of the content; "" for null or a kind without a codec.
     */
    public static String makeString(Content content) {
        if (content == null) return "";
        if (content instanceof AppContent) {
            byte[] data = ((AppContent) content).getData();
            return data == null ? "" : Base64.encodeToString(data, Base64.NO_WRAP);
        }
        String string = codecs.encode(content);
        return string == null ? "" : string;
    }

    private static final CodecManager<Integer, String, Content> codecs = new CodecManager<>();

    private ContentProgress progress;
}
