/*
 * Declares the blacklist contract: querying which users the current user has blocked, blocking and
 * unblocking one user, and registering listeners for changes. Every result is delivered through a
 * completion instead of a return value, and every listener method has an empty default, so a
 * listener overrides only the events it cares about.
 */
package com.syroren.im.relation.blacklist;

import android.support.annotation.NonNull;

import com.syroren.im.HMR;
import com.syroren.im.id.User;
import com.syroren.im.shared.completion.Completion;
import com.syroren.im.shared.completion.CompletionArg;

import java.util.List;

public interface BlacklistService extends HMR.Service {
    void listBlacklist(CompletionArg<List<User>> completion);

    void isInBlacklist(@NonNull final User user, CompletionArg<Boolean> completion);

    /**
     * 屏蔽（黑名单）一个用户
     *
     * @param user       被屏蔽的用户
     */
    void block(@NonNull final User user, @NonNull final Completion completion);

    /**
     * 取消屏蔽（黑名单）一个用户
     *
     * @param user       取消屏蔽的用户
     */
    void unblock(@NonNull final User user, @NonNull final Completion completion);

    /**
     * 注册监听
     *
     * @param listener 要注册的监听器
     */
    void addListener(@NonNull final BlacklistService.BlacklistListener listener);

    /**
     * 取消已注册监听
     *
     * @param listener 要取消的监听器
     */
    void removeListener(@NonNull final BlacklistService.BlacklistListener listener);

    /**
     * The ...ByUser pair reports another user acting on the current user, while onUpdateBlacklist
     * carries the whole list after each change.
     */
    interface BlacklistListener {
        default void onBlockUser(@NonNull final User user) {
        }

        default void onUnblockUser(@NonNull final User user) {
        }

        default void onBlockedByUser(@NonNull final User user) {
        }

        default void onUnblockedByUser(@NonNull final User user) {
        }

        default void onUpdateBlacklist(@NonNull final List<User> users) {
        }
    }
}
