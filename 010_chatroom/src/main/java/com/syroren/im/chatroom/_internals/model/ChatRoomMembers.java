package com.syroren.im.chatroom._internals.model;

import com.syroren.im.model.id.User;

import java.util.List;

/**
 * 房间成员
 */
public class ChatRoomMembers {
    /**
     * 请求id
     */
    private final String requestId;
    /**
     * 用户列表
     */
    private final List<User> users;

    /**
     * 房间成员
     *
     * @param requestId RequestId
     * @param users     房间内 用户列表
     */
    public ChatRoomMembers(String requestId, List<User> users) {
        this.requestId = requestId;
        // The list is stored by reference. Changes the caller makes to it afterwards show through
        // getUsers.
        this.users = users;
    }

    /**
     * 获取请求id
     * @return 请求id
     */
    public String getRequestId() {
        return requestId;
    }

    /**
     * 获取用户
     * @return 用户
     */
    public List<User> getUsers() {
        return users;
    }
}
