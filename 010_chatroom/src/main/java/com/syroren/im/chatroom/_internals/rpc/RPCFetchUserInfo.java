/*
 * Fetches one user's key-value info in a chat room. The user is named by the userId given to the
 * constructor, not taken from HMR.getMe(), so any user's info can be requested. requestObj packs
 * the app id, room id and uid. handleSuccess hands the reply's infos map to the completion, and
 * handleError forwards the error.
 */
package com.syroren.im.chatroom._internals.rpc;

import android.support.annotation.NonNull;

import com.syroren.im._internals.HMRContext;
import com.syroren.im._internals.yyp.YYPRPC;
import com.syroren.im._internals.yyp.packet.Marshallable;
import com.syroren.im._internals.yyp.packet.Uint32;
import com.syroren.im._internals.yyp.packet.Uint64;
import com.syroren.im.chatroom._internals.ChatRoomServiceImpl;
import com.syroren.im.chatroom._internals.proto.ChatRoomProto;
import com.syroren.im.model.completion.CompletionUtils;
import com.syroren.im.model.completion.RichCompletionArg;

import java.util.Map;

public class RPCFetchUserInfo extends YYPRPC<ChatRoomProto.PCS_GetUserInfoRes> {
    private long roomId;
    private long userId;
    private RichCompletionArg<Map<String, String>> completion;

    public RPCFetchUserInfo(long roomId, long userId, RichCompletionArg<Map<String, String>> completion) {
        this.roomId = roomId;
        this.userId = userId;
        this.completion = completion;
    }

    @Override public String getServiceName() {
        return ChatRoomServiceImpl.getServiceName("chatroom_online_query_d");
    }

    @Override
    public String getFunctionName() {
        return "GetUserInfo";
    }

    @Override public Marshallable requestObj() {
        ChatRoomProto.PCS_GetUserInfoReq req = new ChatRoomProto.PCS_GetUserInfoReq();
        req.appId = Uint32.toUInt(HMRContext.appId);
        req.roomId = Uint32.toUInt(roomId);
        // The user id is sent as an unsigned 64-bit value through Uint64.toUInt, in the same way
        // the other requests here send user ids.
        req.uid = Uint64.toUInt(userId);
        return req;
    }

    @Override public void handleSuccess(@NonNull ChatRoomProto.PCS_GetUserInfoRes response) {
        // response.infos is handed over itself, with no copy or key conversion in this method.
        CompletionUtils.dispatchSuccess(completion, response.infos);
    }

    @Override
    public void handleError(@NonNull com.syroren.im.Error error) {
        CompletionUtils.dispatchFailure(completion, error);
    }
}
