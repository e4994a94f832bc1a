/*
 * Joins the current user to a broadcast online group through the JoinBroadcastOnline call of
 * broadcast_online_group_auther. requestObj packs the app id, the caller's uid from HMR.getMe(),
 * the group id and any extra properties. The decoded reply's fields are not examined, so reaching
 * handleSuccess alone completes the call as a success.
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

import java.util.HashMap;
import java.util.Map;

public final class RPCJoinChannel
        extends ChatRoomRPC<SignalYYProto.PCS_JoinBroadcastOnlineRes> {

    private String groupId;
    private Map<String, String> extendProps;
    private RichCompletion completion;

    public RPCJoinChannel(String groupId, Map<String, String> extendProps, RichCompletion completion) {
        super();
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
        SignalYYProto.PCS_JoinBroadcastOnlineReq req = new SignalYYProto.PCS_JoinBroadcastOnlineReq();
        req.context = "";
        req.appkey = Uint32.toUInt(HMRContext.appId.longValue());
        req.groupid = groupId;
        // HMR.getMe() is read inside requestObj, not in the constructor, so the uid is whatever
        // user is current when the request is built.
        req.uid = Uint64.toUInt(HMR.getMe().getId());
        // A null map from the caller is replaced by an empty one, so the request always carries a
        // map; a given map is sent as it is.
        req.extendProps = extendProps == null? new HashMap<String, String>() : extendProps;
        return req;
    }

    @Override
    public void handleSuccess(@NonNull SignalYYProto.PCS_JoinBroadcastOnlineRes response) {
        CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public void handleError(@NonNull com.syroren.im.Error error) {
        CompletionUtils.dispatchFailure(completion, error);
    }
}
