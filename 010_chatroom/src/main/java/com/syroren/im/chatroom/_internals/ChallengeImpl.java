/*
 * Holds the answer to a room's password challenge: the room id is fixed when built, while the
 * password stays null until setPassword stores it for getPassword to return.
 */
package com.syroren.im.chatroom._internals;

import com.syroren.im.chatroom.Challenges;

/**
 * 挑战实现类
 */
public class ChallengeImpl {

    /**
     * 密码实现类
     */
    public static class PasswordImpl implements Challenges.Password {

        private final long roomId;
        /**
         * Null until setPassword runs; each later call replaces the previous value.
         */
        private String password;

        /**
         * 密码实现
         * @param roomId 聊天室id
         */
        public PasswordImpl(long roomId) {
            this.roomId = roomId;
        }

        @Override
        public void setPassword(String password) {
            this.password = password;
        }

        /**
         * 获取密码
         * @return 密码
         */
        public String getPassword() {
            return password;
        }
        /**
         * 获取房间id
         * @return 房间id
         */
        public long getRoomId() {
            return roomId;
        }
    }
}
