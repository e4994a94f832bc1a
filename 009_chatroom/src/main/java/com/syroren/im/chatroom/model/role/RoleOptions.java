package com.syroren.im.chatroom.model.role;

/**
 * Options of setUserRole and deleteUserRole; none are defined yet.
 */
public class RoleOptions {
}
