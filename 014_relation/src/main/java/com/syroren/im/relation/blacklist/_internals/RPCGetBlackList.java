/*
 * Fetches the current user's blacklist from the server through the GetBlacklist function and hands
 * it to the completion as User objects. The request carries no fields, and neither describe method
 * produces text. On success each returned uid becomes one User, in the order the response lists
 * them; on error the completion receives the failure and any partial response is ignored.
 */
package com.syroren.im.relation.blacklist._internals;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syroren.im._internals.IMRPC;
import com.syroren.im._internals.proto.BuddyOuterClass;
import com.syroren.im.id.User;
import com.syroren.im.shared.completion.CompletionArg;
import com.syroren.im.shared.completion.CompletionUtils;

import java.util.ArrayList;
import java.util.List;

public class RPCGetBlackList extends IMRPC<BuddyOuterClass.GetBlacklistRequest, BuddyOuterClass.GetBlacklistRequest.Builder, BuddyOuterClass.GetBlacklistResponse> {
    private final CompletionArg<List<User>> completion;

    RPCGetBlackList(CompletionArg<List<User>> completion) {
        this.completion = completion;
    }

    @Override
    public String getHummerFunction() {
        return "GetBlacklist";
    }

    /**
     * No fields are set, so the request goes out exactly as the builder was created.
     */
    @Override
    public void buildHummerRequest(@NonNull BuddyOuterClass.GetBlacklistRequest.Builder builder) {

    }

    @Override
    public String describeHummerRequest(BuddyOuterClass.GetBlacklistRequest request) {
        return null;
    }

    @Override
    public void handleHummerSuccess(@NonNull BuddyOuterClass.GetBlacklistResponse response) {
        ArrayList<User> blacklist = new ArrayList<>();
        // An empty uid list yields an empty list, which still reaches the success callback.
        for (long uid : response.getUidsList()) {
            blacklist.add(new User(uid));
        }

        CompletionUtils.dispatchSuccess(completion, blacklist);
    }

    @Override
    public void handleHummerError(@Nullable BuddyOuterClass.GetBlacklistResponse response, @NonNull com.syroren.im.Error error) {
        CompletionUtils.dispatchFailure(completion, error);
    }

    @Override
    public String describeHummerResponse(@NonNull BuddyOuterClass.GetBlacklistResponse response) {
        return null;
    }
}
