/*
 * Carries one "RejectAddBuddy" RPC, which turns down a friend request from the given user. It
 * mirrors RPCAcceptAddFriend: the constructor captures the applicant, the extension, the token and
 * a Completion. The hooks name the remote function, fill buddyUid, extension and token, and relay
 * the outcome. The class is final and also exposes a TAG constant.
 */
package com.syroren.im.relation.backlog._internals;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.protobuf.ByteString;
import com.syroren.im.Error;
import com.syroren.im._internals.IMRPC;
import com.syroren.im._internals.proto.BuddyOuterClass.RejectAddBuddyRequest;
import com.syroren.im._internals.proto.BuddyOuterClass.RejectAddBuddyResponse;
import com.syroren.im.id.User;
import com.syroren.im.shared.StringChain;
import com.syroren.im.shared.completion.Completion;
import com.syroren.im.shared.completion.CompletionUtils;

public final class RPCRejectAddFriend extends IMRPC<
        RejectAddBuddyRequest, RejectAddBuddyRequest.Builder, RejectAddBuddyResponse> {

    /**
     * A name constant for this RPC class, kept alongside the one used by the parser.
     */
    public static final String TAG = "RPCRejectAddFriend";

    private final User user;
    private final String appExtra;
    private final byte[] token;
    private final Completion completion;

    /**
     * Package-private, so only code in this package can create the call.
     */
    RPCRejectAddFriend(User user, String appExtra, byte[] token, Completion completion) {
        this.user = user;
        this.appExtra = appExtra;
        this.token = token;
        this.completion = completion;
    }

    @Override
    public String getHummerFunction() {
        return "RejectAddBuddy";
    }

    @Override
    public void buildHummerRequest(@NonNull RejectAddBuddyRequest.Builder builder) {
        // The user becomes buddyUid, which the kRejectAddBuddy echo parser later reads as the
        // applicant. A null appExtra or token would throw from the protobuf setter or from
        // copyFrom.
        builder.setBuddyUid(user.getId())
                .setExtension(appExtra)
                .setToken(ByteString.copyFrom(token));
    }

    @Override
    public String describeHummerRequest(RejectAddBuddyRequest request) {
        // The description uses the fields captured at construction, and the request parameter is
        // ignored.
        return new StringChain().acceptNullElements()
                .add("user", user)
                .add("appExtra", appExtra)
                .add("token", token)
                .toString();
    }

    @Override
    public String describeHummerResponse(@NonNull RejectAddBuddyResponse response) {
        // The response gets no log description.
        return null;
    }

    @Override
    public void handleHummerSuccess(@NonNull RejectAddBuddyResponse response) {
        // Success carries nothing from the response, so the Completion only learns that the call
        // succeeded.
        CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public void handleHummerError(@Nullable RejectAddBuddyResponse response, @NonNull Error e) {
        // Forwards the Error whether or not a response arrived.
        CompletionUtils.dispatchFailure(completion, e);
    }
}
