/*
 * Holds two value messages for the friend-added and friend-deleted notifications, each pairing the
 * receiving user with the other user. The parser builds them from pulled queue messages and the
 * friend service consumes them, reading only the buddy; both fields are final, so a message never
 * changes after construction.
 */
package com.syroren.im.relation.friend._internals;

import com.syroren.im.HMR;
import com.syroren.im.id.User;

import java.util.Locale;

public class FriendlistNotifyMsg {

    public static class NotifyFriendBuddyAddedMsg implements HMR.Message {
        final User self;
        final User buddy;

        public NotifyFriendBuddyAddedMsg(User self, User buddy) {
            this.self = self;
            this.buddy = buddy;
        }

        public User getSelf() {
            return self;
        }

        public User getBuddy() {
            return buddy;
        }

        @Override
        public String toString() {
            // Locale.US keeps the formatted text the same whatever the device locale is.
            return String.format(Locale.US, "[self:%s,buddy:%s]", self, buddy);
        }
    }

    public static class NotifyFriendBuddyDeletedMsg implements HMR.Message {
        final User self;
        final User buddy;

        public NotifyFriendBuddyDeletedMsg(User self, User buddy) {
            this.self = self;
            this.buddy = buddy;
        }

        public User getSelf() {
            return self;
        }

        public User getBuddy() {
            return buddy;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "[self:%s,buddy:%s]", self, buddy);
        }
    }


}
