/*
 * Blacklist operations that report their results asynchronously: a list through a callback, a
 * yes/no check, and block/unblock with a completion. Registered listeners are told about the four
 * block and unblock events, and each event passes the other user involved.
 */
package com.syroren.im.service;

import androidx.annotation.NonNull;

import com.syroren.im.HMR;
import com.syroren.im.model.id.User;

import java.util.List;

public interface BlacklistService {

    void listBlacklist(HMR.CompletionArg<List<User>> callback);

    void isBlocked(@NonNull User user, HMR.CompletionArg<Boolean> callback);

    void block(@NonNull User user, HMR.Completion completion);

    void unblock(@NonNull User user, HMR.Completion completion);

    void addListener(BlacklistListener listener);

    void removeListener(BlacklistListener listener);

    interface BlacklistListener {
        void onBlockUser(@NonNull User user);

        void onUnblockUser(@NonNull User user);

        void onBlockedByUser(@NonNull User user);

        void onUnblockedByUser(@NonNull User user);
    }

}
