/*
 * Asks the server, through the RemoveBlacklist function, to take one user off the current user's
 * blacklist, and reports only success or failure to the completion. The request carries just the
 * user's id, and the response body is never read. BlacklistServiceImpl.unblock chains its local
 * set update onto this completion.
 */
package com.syroren.im.relation.blacklist._internals;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syroren.im._internals.IMRPC;
import com.syroren.im._internals.proto.BuddyOuterClass;
import com.syroren.im.id.User;
import com.syroren.im.shared.completion.Completion;
import com.syroren.im.shared.completion.CompletionUtils;

public final class RPCUnblockUser extends IMRPC<BuddyOuterClass.RemoveBlacklistRequest, BuddyOuterClass.RemoveBlacklistRequest.Builder, BuddyOuterClass.RemoveBlacklistResponse> {
    private final User user;
    private final Completion completion;

    RPCUnblockUser(User user, Completion completion) {
        this.user = user;
        this.completion = completion;
    }

    @Override
    public String getHummerFunction() {
        return "RemoveBlacklist";
    }

    @Override
    public void buildHummerRequest(@NonNull BuddyOuterClass.RemoveBlacklistRequest.Builder builder) {
        // Only the numeric id is sent.
        builder.setUid(user.getId());
    }

    @Override
    public String describeHummerRequest(BuddyOuterClass.RemoveBlacklistRequest request) {
        return "blocked: " + user;
    }

    @Override
    public void handleHummerSuccess(@NonNull BuddyOuterClass.RemoveBlacklistResponse response) {
        // The response content is not used; reaching this method is the whole success signal.
        CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public void handleHummerError(@Nullable BuddyOuterClass.RemoveBlacklistResponse response, @NonNull com.syroren.im.Error error) {
        // The error goes to the completion unchanged, so the chained local update never runs.
        CompletionUtils.dispatchFailure(completion, error);
    }

    @Override
    public String describeHummerResponse(@NonNull BuddyOuterClass.RemoveBlacklistResponse response) {
        return null;
    }
}
