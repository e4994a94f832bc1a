/*
 * These are the kinds of id an IDFactory extension reports from makeType.
 */
package com.syroren.im.model.id;

public enum IDType {
    USER,
    GROUP,
    APP_SESSION,
    CHAT_ROOM,
    CHANNEL_ID
}
