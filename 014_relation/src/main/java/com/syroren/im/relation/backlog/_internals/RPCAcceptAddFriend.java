/*
 * Carries one "AcceptAddBuddy" RPC, which accepts a friend request from the given user. The
 * constructor captures the applicant, the extension, the token and a Completion. The overridden
 * hooks name the remote function, fill the request builder and describe the request for logging.
 * They then report success or failure to the Completion, with no response data passed on.
 */
package com.syroren.im.relation.backlog._internals;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.protobuf.ByteString;
import com.syroren.im.Error;
import com.syroren.im._internals.IMRPC;
import com.syroren.im._internals.proto.BuddyOuterClass.AcceptAddBuddyRequest;
import com.syroren.im._internals.proto.BuddyOuterClass.AcceptAddBuddyResponse;
import com.syroren.im.id.User;
import com.syroren.im.shared.StringChain;
import com.syroren.im.shared.completion.Completion;
import com.syroren.im.shared.completion.CompletionUtils;

public class RPCAcceptAddFriend extends
        IMRPC<AcceptAddBuddyRequest, AcceptAddBuddyRequest.Builder, AcceptAddBuddyResponse> {

    private final User user;
    private final String appExtra;
    private final byte[] token;
    private final Completion completion;

    /**
     * Package-private, so instances are created only from within this package.
     */
    RPCAcceptAddFriend(User user, String appExtra, byte[] token, Completion completion) {
        this.user = user;
        this.appExtra = appExtra;
        this.token = token;
        this.completion = completion;
    }

    @Override
    public String getHummerFunction() {
        return "AcceptAddBuddy";
    }

    @Override
    public void buildHummerRequest(@NonNull AcceptAddBuddyRequest.Builder builder) {
        // The user goes into buddyUid, the same field the echo parser reads as the applicant.
        // Protobuf setters and ByteString.copyFrom reject null, so appExtra and token must be
        // non-null here.
        builder.setBuddyUid(user.getId())
                .setExtension(appExtra)
                .setToken(ByteString.copyFrom(token));
    }

    @Override
    public String describeHummerRequest(AcceptAddBuddyRequest request) {
        // The description is built from the constructor fields, not from the request argument.
        return new StringChain().acceptNullElements()
                .add("user", user)
                .add("appExtra", appExtra)
                .add("token", token)
                .toString();
    }

    @Override
    public String describeHummerResponse(@NonNull AcceptAddBuddyResponse response) {
        // No description is produced for the response.
        return null;
    }

    @Override
    public void handleHummerSuccess(@NonNull AcceptAddBuddyResponse response) {
        CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public void handleHummerError(@Nullable AcceptAddBuddyResponse response, @NonNull Error e) {
        // The response may be null, and only the Error is forwarded to the Completion.
        CompletionUtils.dispatchFailure(completion, e);
    }
}
