/*
 * Sends a signal message from the current user to one receiver through the P2PSignal function,
 * using protobuf builders. buildHummerRequest copies the message type, data bytes and any app
 * extras into the request, and adds a reliability option taken from the sending options. On
 * success it stamps the server's timestamp onto the caller's message and then completes. On error
 * it only forwards the error.
 */
package com.syroren.im.channel._internals.rpc;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.protobuf.ByteString;
import com.syroren.im.HMR;
import com.syroren.im._internals.IMRPC;
import com.syroren.im._internals.proto.Signal;
import com.syroren.im.model.channel.CSMessage;
import com.syroren.im.model.channel.SendingOptions;
import com.syroren.im.model.completion.CompletionUtils;
import com.syroren.im.model.completion.RichCompletion;
import com.syroren.im.model.id.User;

public class RPCSendP2PSignalMessage extends IMRPC<Signal.P2PSignalRequest, Signal.P2PSignalRequest.Builder, Signal.P2PSignalResponse> {

    private final CSMessage mCSMessage;
    private final SendingOptions mSendingOptions;
    private final User mReceiver;

    private final RichCompletion completion;


    public RPCSendP2PSignalMessage(CSMessage csMessage,
                                   SendingOptions sendingOptions,
                                   User receiver,
                                   RichCompletion completion) {
        mCSMessage = csMessage;
        mSendingOptions = sendingOptions;
        mReceiver = receiver;
        this.completion = completion;
    }

    @Override
    public void buildHummerRequest(@NonNull Signal.P2PSignalRequest.Builder builder) {

        // ByteString.copyFrom copies the data bytes, so later changes to the message's array do
        // not change the request.
        builder.setFromUid(HMR.getMe().getId())
                .setToUid(mReceiver.getId())
                .setType(mCSMessage.getType())
                .setContent(ByteString.copyFrom(mCSMessage.getData()));

        // Extras are added only when the map is non-null and non-empty. This avoids passing null
        // to putAllExtensions.
        if (mCSMessage.getAppExtras() != null && mCSMessage.getAppExtras().size() > 0) {
            builder.putAllExtensions(mCSMessage.getAppExtras());
        }

        // Reliability is sent as the string "yes" or "no", not as a boolean, and "no" is used
        // exactly when the options mark the message unreliable.
        String reliable = mSendingOptions.isUnreliable() ? "no" : "yes";
        Signal.SignalMessageOption.Builder optionBuilder = Signal.SignalMessageOption.newBuilder();
        optionBuilder.setReliable(reliable);
        builder.setOption(optionBuilder);
    }

    @Override
    public String getHummerFunction() {
        return "P2PSignal";
    }

    @Override
    public void handleHummerSuccess(@NonNull Signal.P2PSignalResponse response) {

        // The timestamp is divided by 1000 with integer division, which drops the remainder, so
        // 12345 becomes 12. The message is updated before the success callback runs, so the
        // callback can read the new value.
        mCSMessage.setServerAcceptedTs(response.getTimestamp() / 1000);
        CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public void handleHummerError(@Nullable Signal.P2PSignalResponse response,@NonNull com.syroren.im.Error error) {
        CompletionUtils.dispatchFailure(completion, error);
    }
}
