package com.syroren.im.chatroom;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * 聊天室信息类
 */
public final class ChatRoomInfo {
    /**
     * 房间名
     */
    private final String name;
    /**
     * 房间描述
     */
    private final String description;
    /**
     * 公告
     */
    private final String bulletin;
    /**
     * 额外信息
     */
    private final String appExtra;

    /**
     * 获取房间名
     * @return 房间名
     */
    public String getName() {
        return name;
    }

    /**
     * 获取房间描述
     * @return 房间描述
     */
    public String getDescription() {
        return description;
    }

    /**
     * 获取公告
     * @return 公告
     */
    public String getBulletin() {
        return bulletin;
    }

    /**
     * 获取额外信息
     * @return 获取额外信息
     */
    public String getAppExtra() {
        // Returns the constructor argument unchanged. A null stays null and is not turned into an
        // empty string.
        return appExtra;
    }

    /**
     * 设置信息
     * @param name 名称
     * @param description 房间描述
     * @param bulletin 公告
     * @param appExtra 额外信息
     */
    public ChatRoomInfo(@NonNull String name, @Nullable String description, @Nullable String bulletin, @Nullable String appExtra) {
        // Only name is marked non-null. Description, bulletin and appExtra are stored exactly as
        // passed, so their getters can return null.
        this.name = name;
        this.description = description;
        this.bulletin = bulletin;
        this.appExtra = appExtra;
    }

    /**
     * 基本信息类型
     */
    public enum BasicInfoType {
        /**
         * 名字
         */
        Name,
        /**
         * 描述
         */
        Description,
        /**
         * 公告
         */
        Bulletin,
        /**
         * 额外信息
         */
        AppExtra
    }
}
