package com.syroren.im.model.user;

import com.syroren.im.model.id.User;

/**
 * Online status of one user, as fetched by HMR.fetchUserOnlineStatus.
 */
public class UserOnlineStatus {
    public enum OnlineStatus {
        OFFLINE(0),
        ONLINE(1);

        private final int status;

        OnlineStatus(int status) {
            this.status = status;
        }

        /**
         * Maps the wire value; an unknown value counts as OFFLINE.
         */
        public static OnlineStatus getOnlineStatus(int status) {
            return status == ONLINE.status ? ONLINE : OFFLINE;
        }
    }

    private final User user;
    private final OnlineStatus onlineStatus;

    public UserOnlineStatus(User user, OnlineStatus onlineStatus) {
        this.user = user;
        this.onlineStatus = onlineStatus;
    }

    public User getUser() {
        return user;
    }

    public OnlineStatus getOnlineStatus() {
        return onlineStatus;
    }
}
