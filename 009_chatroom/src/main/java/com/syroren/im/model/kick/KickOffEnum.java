package com.syroren.im.model.kick;

/**
 * Kinds of kick. The ordinal is the kick type on the wire, so constants are only ever appended.
 */
public enum KickOffEnum {
    /** 0: kicked by a room operator. */
    KICKED_BY_OPERATOR,
    /** 1: kicked by the server. */
    KICKED_BY_SERVER
}
