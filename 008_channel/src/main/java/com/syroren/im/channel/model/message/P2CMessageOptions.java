package com.syroren.im.channel.model.message;

/**
 * Options of sending a P2C message; none are defined yet.
 */
public class P2CMessageOptions {
}
