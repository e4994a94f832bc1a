/*
 * Removes the current user from a broadcast online group through LeaveBroadcastOnline on the same
 * broadcast_online_group_auther service used for joining. The request carries the app id, the
 * group id and the caller's uid; the completion gets success for any decoded reply and the
 * converted error otherwise.
 */
package com.syroren.im.signal._internals.rpc;

import android.support.annotation.NonNull;

import com.syroren.im.HMR;
import com.syroren.im._internals.HMRContext;
import com.syroren.im._internals.yyp.ChatRoomRPC;
import com.syroren.im._internals.yyp.packet.Marshallable;
import com.syroren.im._internals.yyp.packet.Uint32;
import com.syroren.im._internals.yyp.packet.Uint64;
import com.syroren.im.model.completion.CompletionUtils;
import com.syroren.im.model.completion.RichCompletion;
import com.syroren.im.signal._internals.proto.SignalYYProto;

public final class RPCLeaveChannel
        extends ChatRoomRPC<SignalYYProto.PCS_LeaveBroadcastOnlineRes> {

    private String groupId;
    private RichCompletion completion;

    public RPCLeaveChannel(String groupId, RichCompletion completion) {
        super();
        this.groupId = groupId;
        this.completion = completion;
    }


    @Override
    public String getFunctionName() {
        return "LeaveBroadcastOnline";
    }

    @Override
    public String getChatroomServiceName() {
        return "broadcast_online_group_auther";
    }

    @Override
    public Marshallable requestObj() {
        // context and extendProps keep their constructor defaults, so the request goes out with an
        // empty context string and an empty property map.
        SignalYYProto.PCS_LeaveBroadcastOnlineReq req = new SignalYYProto.PCS_LeaveBroadcastOnlineReq();
        req.appkey = Uint32.toUInt(HMRContext.appId.longValue());
        req.groupid = groupId;
        req.uid = Uint64.toUInt(HMR.getMe().getId());
        return req;
    }

    @Override
    public void handleSuccess(@NonNull SignalYYProto.PCS_LeaveBroadcastOnlineRes response) {
        CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public void handleError(@NonNull com.syroren.im.Error error) {
        CompletionUtils.dispatchFailure(completion, error);
    }
}
