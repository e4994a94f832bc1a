/*
 * Declares the friend operations, each reporting its result through a completion callback instead
 * of a return value, plus registration of listeners told when a friend is added, removed or the
 * whole list is refreshed.
 */
package com.syroren.im.relation.friend;

import com.syroren.im.HMR;
import com.syroren.im.id.User;
import com.syroren.im.relation.friend._internals.RPCAddFriend;
import com.syroren.im.shared.completion.CompletionArg;

import java.util.List;

public interface FriendService extends HMR.Service {

    /**
     * Every callback has an empty default body, so a listener overrides only the events it needs.
     */
    interface FriendListener {
        default void onAddedFriend(User who) {
        }

        default void onRemoveFriend(User who) {
        }

        default void onUpdateFriends(List<User> users) {
        }
    }

    void listFriends(CompletionArg<List<User>> completion);

    void addFriend(User user, String extra ,CompletionArg<RPCAddFriend.Response> completion);

    void removeFriend(User user, String extra, CompletionArg<String> completion);

    void isFriend(User user, CompletionArg<Boolean> completion);

    void addFriendListener(FriendListener listener);

    void removeFriendListener(FriendListener listener);
}
