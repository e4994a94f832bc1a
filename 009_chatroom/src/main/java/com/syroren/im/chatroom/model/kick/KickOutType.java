package com.syroren.im.chatroom.model.kick;

/**
 * Kinds of kick told to onUserKicked. The ordinal is the kick type on the wire.
 */
public enum KickOutType {
    /** 0: kicked by a room operator. */
    KICKED_BY_OPERATOR,
    /** 1: kicked by the server. */
    KICKED_BY_SERVER
}
