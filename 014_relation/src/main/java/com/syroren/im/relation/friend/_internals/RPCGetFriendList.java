/*
 * Fetches the friend list from the server's ListBuddy function and delivers it as users. The
 * request carries no fields, and on success each buddy entry in the reply becomes one user, so the
 * friend service can seed its cache from the result.
 */
package com.syroren.im.relation.friend._internals;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syroren.im._internals.IMRPC;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im._internals.proto.BuddyOuterClass;
import com.syroren.im.id.User;
import com.syroren.im.shared.completion.CompletionArg;
import com.syroren.im.shared.completion.CompletionUtils;

import java.util.ArrayList;
import java.util.List;

public final class RPCGetFriendList extends IMRPC<BuddyOuterClass.ListBuddyRequest, BuddyOuterClass.ListBuddyRequest.Builder , BuddyOuterClass.ListBuddyResponse> {
    private static final String TAG = "RPCGetFriendList";

    private final CompletionArg<List<User>> completion;
    // Trace flow that supplies the log id of this request.
    private final Trace.Flow flow = new Trace.Flow();

    RPCGetFriendList(CompletionArg<List<User>> completion) {
        this.completion = completion;
    }

    public String getHummerFunction() {
        return "ListBuddy";
    }

    @Override
    public void buildHummerRequest(@NonNull BuddyOuterClass.ListBuddyRequest.Builder builder) {
        // NOT need to fill in anything.
    }

    @Override
    public String describeHummerRequest(BuddyOuterClass.ListBuddyRequest request) {
        return null;
    }

    @Override
    public void handleHummerSuccess(@NonNull BuddyOuterClass.ListBuddyResponse response) {
        // Order follows the reply; an empty reply still succeeds with an empty list, and only each
        // entry's buddy uid is kept.
        ArrayList<User> users = new ArrayList<>();
        for (BuddyOuterClass.Buddy buddy : response.getBuddiesList()) {
            users.add(new User(buddy.getBuddyUid()));
        }

        CompletionUtils.dispatchSuccess(completion, users);
    }

    @Override
    public void handleHummerError(@Nullable BuddyOuterClass.ListBuddyResponse response, @NonNull com.syroren.im.Error error) {
        // Failure goes to the completion only; the friend service supplies no failure handler for
        // this request, so its cache stays unchanged.
        CompletionUtils.dispatchFailure(completion, error);
    }

    @Override public String describeHummerResponse(@NonNull BuddyOuterClass.ListBuddyResponse response) {
        // Defers to the base class description, unlike the request side, which gives null.
        return super.describeHummerResponse(response);
    }

    public long getLogId() {
        return flow.logId;
    }
}
