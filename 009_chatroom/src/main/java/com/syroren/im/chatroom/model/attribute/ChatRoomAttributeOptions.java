package com.syroren.im.chatroom.model.attribute;

/**
 * Options of the room extra-attribute calls; none are defined yet.
 */
public class ChatRoomAttributeOptions {
}
