package com.syroren.im.chatroom.model.attribute;

/**
 * Options of updateRoomBasicAttributes; none are defined yet.
 */
public class RoomBasicAttributesOptions {
}
