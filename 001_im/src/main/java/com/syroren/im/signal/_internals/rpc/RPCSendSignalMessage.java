/*
 * Sends a peer-to-peer signal message from the current user to one receiver through the P2PSignal
 * call of IMRPC, using protobuf messages rather than the packet classes of the chat-room calls.
 * buildHummerRequest copies the message's type, payload and app extras into the request builder.
 * On success the server's timestamp is written back onto the same SSMessage before the completion
 * fires, so the success callback already sees it.
 */
package com.syroren.im.signal._internals.rpc;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.protobuf.ByteString;
import com.syroren.im.HMR;
import com.syroren.im._internals.IMRPC;
import com.syroren.im._internals.proto.Signal;
import com.syroren.im.model.completion.CompletionUtils;
import com.syroren.im.model.completion.RichCompletion;
import com.syroren.im.model.id.SSMessage;
import com.syroren.im.model.id.SendingOptions;
import com.syroren.im.model.id.User;

public class RPCSendSignalMessage extends
        IMRPC<
                Signal.P2PSignalRequest,
                Signal.P2PSignalRequest.Builder,
                Signal.P2PSignalResponse
                > {
    private final SSMessage mSSMessage;
    private final SendingOptions mSendingOptions;
    private final User mReceiver;
    private final RichCompletion completion;

    public RPCSendSignalMessage(
            SSMessage ssMessage,
            SendingOptions sendingOptions,
            User receiver,
            RichCompletion completion
    ) {
        super();

        mSSMessage = ssMessage;
        mSendingOptions = sendingOptions;
        mReceiver = receiver;
        this.completion = completion;
    }


    @Override
    public void buildHummerRequest(@NonNull Signal.P2PSignalRequest.Builder builder) {
        // ByteString.copyFrom copies the payload, so changing the SSMessage's byte array
        // afterwards does not alter the built request.
        builder.setFromUid(HMR.getMe().getId())
                .setToUid(mReceiver.getId())
                .setType(mSSMessage.getType())
                .setContent(ByteString.copyFrom(mSSMessage.getData()));

        // Extras are added only when there are some; a null or empty map leaves the request's
        // extensions untouched.
        if (mSSMessage.getAppExtras() != null && mSSMessage.getAppExtras().size() > 0) {
            builder.putAllExtensions(mSSMessage.getAppExtras());
        }
    }

    @Override
    public String getHummerFunction() {
        return "P2PSignal";
    }

    @Override
    public void handleHummerSuccess(@NonNull Signal.P2PSignalResponse response) {
        // Integer division drops the last three digits, so a timestamp of 123456 is stored as 123.
        mSSMessage.setServerAcceptedTs(response.getTimestamp() / 1000);

        CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public void handleHummerError(@Nullable Signal.P2PSignalResponse response, @NonNull com.syroren.im.Error converted) {
        CompletionUtils.dispatchFailure(completion, converted);
    }
}
