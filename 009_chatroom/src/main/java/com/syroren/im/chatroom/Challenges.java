/*
 * Declares the callback types used when joining a room. A join reports back in one of three ways:
 * a Password or AppChallenge object for the caller to fill through its setter, success, or failure
 * with a non-null Error. JoiningCompletionArg also passes a typed value on success.
 */
package com.syroren.im.chatroom;

import androidx.annotation.NonNull;

public final class Challenges {

    //
    // challenges
    //

    public interface Challenge {}

    public interface Password extends Challenge {
        void setPassword(String password);
    }

    public interface AppChallenge extends Challenge {
        void setChallenge(String challenge);
    }

    //
    // joining
    //

    public interface JoiningCompletionArg<Argument> {
        void onReceiveChallenge(Password args);

        void onReceiveChallenge(AppChallenge args);

        void onSucceed(Argument arg);

        void onFailure(@NonNull com.syroren.im.Error err);
    }

    public interface JoiningCompletion {
        void onReceiveChallenge(Password args);

        void onReceiveChallenge(AppChallenge args);

        void onSucceed();

        void onFailure(@NonNull com.syroren.im.Error err);
    }
}
