/*
 * Joins the current user to a broadcast-online group on the chat-room auth service and reports
 * only success or failure to a RichCompletion. The request combines the app id, the given group
 * id, the current user's id and optional extension properties. The response carries nothing that
 * is used here.
 */
package com.syroren.im.channel._internals.rpc;

import android.support.annotation.NonNull;

import com.syroren.im.HMR;
import com.syroren.im._internals.HMRContext;
import com.syroren.im._internals.yyp.ChatRoomRPC;
import com.syroren.im._internals.yyp.packet.Marshallable;
import com.syroren.im._internals.yyp.packet.Uint32;
import com.syroren.im._internals.yyp.packet.Uint64;
import com.syroren.im.channel._internals.proto.ChannelYYProto;
import com.syroren.im.model.completion.CompletionUtils;
import com.syroren.im.model.completion.RichCompletion;

import java.util.HashMap;
import java.util.Map;

public final class RPCJoinChannel extends ChatRoomRPC<ChannelYYProto.PCS_JoinBroadcastOnlineRes> {

    private String groupId;
    private Map<String, String> extendProps;
    private RichCompletion completion;

    public RPCJoinChannel(String groupId,
                          Map<String, String> extendProps,
                          RichCompletion completion) {
        this.groupId = groupId;
        this.extendProps = extendProps;
        this.completion = completion;
    }

    @Override
    public String getFunctionName() {
        return "JoinBroadcastOnline";
    }

    @Override
    public String getChatroomServiceName() {
        return "broadcast_online_group_auther";
    }

    @Override
    public Marshallable requestObj() {
        ChannelYYProto.PCS_JoinBroadcastOnlineReq request = new ChannelYYProto.PCS_JoinBroadcastOnlineReq();
        // The context field is always sent as an empty string.
        request.context = "";
        request.appkey = Uint32.toUInt(HMRContext.appId);
        request.groupid = groupId;
        // The uid comes from HMR.getMe() when the request is built, so the join is made for
        // whoever is the current user at that moment.
        request.uid = Uint64.toUInt(HMR.getMe().getId());
        // A null extendProps is replaced with an empty map, so the request never carries a null
        // map.
        request.extendProps = this.extendProps == null ? new HashMap<>() : this.extendProps;

        return request;
    }


    @Override
    public void handleSuccess(@NonNull ChannelYYProto.PCS_JoinBroadcastOnlineRes response) {
        // The response body is ignored, and the caller only learns that the join succeeded.
        CompletionUtils.dispatchSuccess(completion);
    }

    public void handleError(@NonNull com.syroren.im.Error error) {
        CompletionUtils.dispatchFailure(completion, error);
    }

}
