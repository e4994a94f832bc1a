/*
 * Immutable value holding a room's name, description, bulletin and app-extra text, set once in the
 * constructor and then only read. Name is annotated non-null and the other three may be null.
 */
package com.syroren.im.chatroom;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class ChatRoomInfo {

    /**
     * Keys naming the four fields above, used by the deprecated changeBasicInfo map and the
     * onBasicInfoChanged callback in ChatRoomService.
     */
    public enum BasicInfoType {
        Name,
        Description,
        Bulletin,
        AppExtra
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getBulletin() {
        return bulletin;
    }

    public String getAppExtra() {
        return appExtra;
    }

    public ChatRoomInfo(@NonNull String name, @Nullable String description, @Nullable String bulletin, @Nullable String appExtra) {
        this.name = name;
        this.description = description;
        this.bulletin = bulletin;
        this.appExtra = appExtra;
    }

    private final String name;
    private final String description;
    private final String bulletin;
    private final String appExtra;
}
