/*
 * Writes the current user's key-value info in a chat room through the SetUserInfo function. This
 * is a separate server function from AddOrUpdateUserInfo, which RPCAddOrUpdateUserInfo calls with
 * the same kind of map. requestObj fills in the app id, the id from HMR.getMe() at build time, the
 * room id and the map. Success completes with no value, and errors are forwarded.
 */
package com.syroren.im.chatroom._internals.rpc;

import android.support.annotation.NonNull;

import com.syroren.im.HMR;
import com.syroren.im._internals.HMRContext;
import com.syroren.im._internals.yyp.YYPRPC;
import com.syroren.im._internals.yyp.packet.Marshallable;
import com.syroren.im._internals.yyp.packet.Uint32;
import com.syroren.im._internals.yyp.packet.Uint64;
import com.syroren.im.chatroom._internals.ChatRoomServiceImpl;
import com.syroren.im.chatroom._internals.proto.ChatRoomProto;
import com.syroren.im.model.completion.CompletionUtils;
import com.syroren.im.model.completion.RichCompletion;

import java.util.Map;

public class RPCSetUserInfo extends YYPRPC<ChatRoomProto.PCS_CommonOperatorAuth2Res> {
    private long roomId;
    private Map<String, String> infoMap;
    private RichCompletion completion;

    public RPCSetUserInfo(long roomId, Map<String, String> infoMap, RichCompletion completion) {
        this.roomId = roomId;
        this.infoMap = infoMap;
        this.completion = completion;
    }

    @Override public String getServiceName() {
        return ChatRoomServiceImpl.getServiceName("chatroom_auther");
    }

    @Override
    public String getFunctionName() {
        return "SetUserInfo";
    }

    @Override public Marshallable requestObj() {
        ChatRoomProto.PCS_SetUserInfoReq req = new ChatRoomProto.PCS_SetUserInfoReq();
        req.appid = Uint32.toUInt(HMRContext.appId);
        req.uid = Uint64.toUInt(HMR.getMe().getId());
        req.roomid = Uint32.toUInt(roomId);
        // The map is set on the request as the same object held in infoMap, with no copy made
        // here.
        req.infos = infoMap;
        return req;
    }

    @Override public void handleSuccess(@NonNull ChatRoomProto.PCS_CommonOperatorAuth2Res response) throws Throwable {
        CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public void handleError(@NonNull com.syroren.im.Error error) {
        CompletionUtils.dispatchFailure(completion, error);
    }
}
