/*
 * Sends one add-friend call to the server's AddBuddy function and reports the outcome through the
 * given completion. buildHummerRequest fills the outgoing message, and the success and error
 * handlers forward either the reply or the error to that completion.
 */
package com.syroren.im.relation.friend._internals;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syroren.im._internals.IMRPC;
import com.syroren.im._internals.proto.BuddyOuterClass;
import com.syroren.im._internals.proto.Im;
import com.syroren.im.id.User;
import com.syroren.im.shared.StringChain;
import com.syroren.im.shared.completion.CompletionArg;
import com.syroren.im.shared.completion.CompletionUtils;

public final class RPCAddFriend extends IMRPC<BuddyOuterClass.AddBuddyRequest, BuddyOuterClass.AddBuddyRequest.Builder, BuddyOuterClass.AddBuddyResponse> {

    /**
     * Result handed to the caller on success: the server's processing status for the request plus
     * its extension string, both read straight from the reply.
     */
    public static final class Response {
        final Im.ValidationStatus status;
        final String extension;

        Response(Im.ValidationStatus status, String extension) {
            this.status = status;
            this.extension = extension;
        }
    }

    private final User user;
    private final String appExtra;
    private final CompletionArg<Response> completion;

    RPCAddFriend(User user, String appExtra, CompletionArg<Response> completion) {
        this.user = user;
        this.appExtra = appExtra;
        this.completion = completion;
    }

    public String getHummerFunction() {
        return "AddBuddy";
    }

    @Override public void buildHummerRequest(@NonNull BuddyOuterClass.AddBuddyRequest.Builder builder) {
        // Only the target's id and the extra string are sent; a null extra would make the
        // generated protobuf setter throw NullPointerException, so callers must pass a non-null
        // string.
        builder.setBuddyUid(user.getId()).setExtension(appExtra);
    }

    @Override public String describeHummerRequest(BuddyOuterClass.AddBuddyRequest request) {
        return new StringChain()
                .acceptNullElements()
                .add("user", user)
                .add("appExtra", appExtra)
                .toString();
    }

    @Override public void handleHummerSuccess(@NonNull BuddyOuterClass.AddBuddyResponse response) {
        CompletionUtils.dispatchSuccess(completion, new Response(response.getProcessingStatus(), response.getExtension()));
    }

    @Override public void handleHummerError(@Nullable BuddyOuterClass.AddBuddyResponse response, @NonNull com.syroren.im.Error error) {
        // Any partial reply is ignored; only the error reaches the caller.
        CompletionUtils.dispatchFailure(completion, error);
    }

    @Override public String describeHummerResponse(@NonNull BuddyOuterClass.AddBuddyResponse response) {
        return null;
    }
}
