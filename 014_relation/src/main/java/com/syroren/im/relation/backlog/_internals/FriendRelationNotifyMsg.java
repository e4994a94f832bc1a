/*
 * Three value types describe friend-request events: a new request, its acceptance and its
 * rejection. Each one holds the two users involved and an optional extension string supplied by
 * the app. Only the new-request type also carries a token. Every field is final and set only in
 * the constructor. All three implement HMR.Message, and MQFriendRelationNtfyMsgParser builds them
 * from decoded protobuf payloads.
 */
package com.syroren.im.relation.backlog._internals;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syroren.im.HMR;
import com.syroren.im.id.User;

import java.util.Locale;

public class FriendRelationNotifyMsg {

    /**
     * The applicant is the user who sent the request and the decider is the user who accepted it.
     * The parser fills these roles from different uid fields, depending on whether the message is
     * the notify form or the echo form.
     */
    public static final class AcceptFriendRequestNotifyMsg implements HMR.Message {
        final User applicant;
        final User decider;
        final String extension;

        public AcceptFriendRequestNotifyMsg(@NonNull User applicant, @NonNull User decider, @Nullable String extension) {
            this.applicant = applicant;
            this.decider = decider;
            this.extension = extension;
        }

        public User getApplicant() {
            return applicant;
        }

        public User getDecider() {
            return decider;
        }

        public String getExtension() {
            return extension;
        }

        @Override
        public String toString() {
            // Locale.US keeps the output independent of the device locale. Each User prints
            // through its own toString, and a null extension prints as "null".
            return String.format(Locale.US, "[applicant:%s,decider:%s,extension:%s]", applicant, decider, extension);
        }
    }

    /**
     * Same shape as the accept type, but the decider here is the user who turned the request down.
     */
    public static final class RejectFriendRequestNotifyMsg implements HMR.Message {
        final User applicant;
        final User decider;
        final String extension;

        public RejectFriendRequestNotifyMsg(@NonNull User applicant, @NonNull User decider, @Nullable String extension) {
            this.applicant = applicant;
            this.decider = decider;
            this.extension = extension;
        }

        public User getApplicant() {
            return applicant;
        }

        public User getDecider() {
            return decider;
        }

        public String getExtension() {
            return extension;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "[applicant:%s,decider:%s,extension:%s]", applicant, decider, extension);
        }
    }

    /**
     * The target is the user being asked. The token is null when the message was built from a
     * kAddBuddy echo. For kNotifyAddBuddy it is a byte array, which is empty rather than null when
     * the sender set no token.
     */
    public static final class FriendRequestNotifyMsg implements HMR.Message {
        final User applicant;
        final User target;
        final String extension;
        final byte[] token;

        public FriendRequestNotifyMsg(@NonNull User applicant, @NonNull User target, @Nullable String extension, @Nullable byte[] token) {
            this.applicant = applicant;
            this.target = target;
            this.extension = extension;
            this.token = token;
        }

        public User getApplicant() {
            return applicant;
        }

        public User getTarget() {
            return target;
        }

        public String getExtension() {
            return extension;
        }

        /**
         * Returns the stored array itself, and the result may be null.
         */
        public byte[] getToken() {
            return token;
        }

        @Override
        public String toString() {
            // The token is left out of the printed form, and only the users and the extension
            // appear.
            return String.format(Locale.US, "[applicant:%s,target:%s,extension:%s]", applicant, target, extension);
        }
    }
}
