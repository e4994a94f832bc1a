/*
 * App-defined content: Content converts its data to and from Base64 itself, without a registered
 * codec, for every type id of MIN_TYPE or more.
 */
package com.syroren.im.model.chat;

import com.syroren.im.Error;
import com.syroren.im.ErrorEnum;

/**
 * App-defined content: raw bytes under an app type id of 10000 or above.
 */
public class AppContent extends Content {
    /**
     * Package-private so that Content can send every id at or above it to AppContent.
     */
    static final int MIN_TYPE = 10000;

    private final int type;
    private final byte[] data;

    public AppContent(int appType, byte[] data) {
        this.type = appType;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public Error validContent() {
        // The type is checked first, so type 5 with null data reports the type error. An empty
        // array passes.
        if (type < MIN_TYPE) return new Error(ErrorEnum.INVALID_PARAMETER, "Invalid AppContent Type");
        if (data == null) return new Error(ErrorEnum.INVALID_PARAMETER, "Invalid AppContent Data");
        return null;
    }

    @Override
    public String toString() {
        // Only the data length is shown, e.g. "AppContent{type=10001, 3 bytes}".
        return "AppContent{type=" + type + ", " + (data == null ? 0 : data.length) + " bytes}";
    }
}
