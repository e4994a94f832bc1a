/*
 * Sends one remove-friend call to the server's DeleteBuddy function; the friend service passes the
 * caller's completion straight in. It sends the same fields as the add-friend request, but on
 * success hands back only the reply's extension string.
 */
package com.syroren.im.relation.friend._internals;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syroren.im._internals.IMRPC;
import com.syroren.im._internals.proto.BuddyOuterClass;
import com.syroren.im.id.User;
import com.syroren.im.shared.StringChain;
import com.syroren.im.shared.completion.CompletionArg;
import com.syroren.im.shared.completion.CompletionUtils;

public class RPCRemoveFriend extends IMRPC<BuddyOuterClass.DeleteBuddyRequest, BuddyOuterClass.DeleteBuddyRequest.Builder, BuddyOuterClass.DeleteBuddyResponse> {

    public static final String TAG = "RPCRemoveFriend";
    private final User user;
    private final String appExtra;
    private final CompletionArg<String> completion;

    RPCRemoveFriend(User user, String appExtra, CompletionArg<String> completion) {
        this.user = user;
        this.appExtra = appExtra;
        this.completion = completion;
    }

    public String getHummerFunction() {
        return "DeleteBuddy";
    }

    @Override public void buildHummerRequest(@NonNull BuddyOuterClass.DeleteBuddyRequest.Builder builder) {
        // The extra string must be non-null, since the generated protobuf setter throws
        // NullPointerException on null.
        builder.setBuddyUid(user.getId()).setExtension(appExtra);
    }

    @Override public String describeHummerRequest(BuddyOuterClass.DeleteBuddyRequest request) {
        return new StringChain()
                .acceptNullElements()
                .add("user", user)
                .add("appExtra", appExtra)
                .toString();
    }

    @Override public void handleHummerSuccess(@NonNull BuddyOuterClass.DeleteBuddyResponse response) {
        // The friend cache is not changed here; it changes only when the deleted notification
        // arrives.
        CompletionUtils.dispatchSuccess(completion, response.getExtension());
    }

    @Override public void handleHummerError(@Nullable BuddyOuterClass.DeleteBuddyResponse response, @NonNull com.syroren.im.Error error) {
        // A partial reply, if any, is dropped; only the error is forwarded.
        CompletionUtils.dispatchFailure(completion, error);
    }

    @Override public String describeHummerResponse(@NonNull BuddyOuterClass.DeleteBuddyResponse response) {
        return null;
    }
}
