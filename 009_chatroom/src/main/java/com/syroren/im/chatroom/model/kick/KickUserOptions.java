package com.syroren.im.chatroom.model.kick;

/**
 * Options of kickUser; none are defined yet.
 */
public class KickUserOptions {
}
