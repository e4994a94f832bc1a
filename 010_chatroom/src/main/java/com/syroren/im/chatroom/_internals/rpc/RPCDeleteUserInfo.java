/*
 * Removes selected keys from one user's info in a chat room. Unlike the add, update and set
 * requests beside it, this one takes the target uid from the constructor's userId rather than from
 * HMR.getMe(), so the caller chooses whose entries are deleted. requestObj copies the stored
 * fields plus the app id into the request. A successful reply completes without a value, and
 * failures go to the same completion.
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
import com.syroren.im.model.completion.RichCompletion;

import java.util.Set;

public class RPCDeleteUserInfo extends YYPRPC<ChatRoomProto.PCS_CommonOperatorAuth2Res> {
    private final long roomId;
    private final long userId;
    /**
     * The set of info keys to remove; it is placed in the request as the same set object, with no
     * copy made here.
     */
    private final Set<String> keys;
    private final RichCompletion completion;

    public RPCDeleteUserInfo(long roomId, long userId, Set<String> keys, RichCompletion completion) {
        this.roomId = roomId;
        this.userId = userId;
        this.keys = keys;
        this.completion = completion;
    }

    @Override public Marshallable requestObj() {
        ChatRoomProto.PCS_DeleteUserInfoReq req = new ChatRoomProto.PCS_DeleteUserInfoReq();
        req.roomId = Uint32.toUInt(roomId);
        req.uid = Uint64.toUInt(userId);
        req.appId = Uint32.toUInt(HMRContext.appId);
        req.keys = keys;
        return req;
    }

    @Override public void handleSuccess(@NonNull ChatRoomProto.PCS_CommonOperatorAuth2Res response) {
        CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public String getServiceName() {
        return ChatRoomServiceImpl.getServiceName("chatroom_auther");
    }

    @Override
    public String getFunctionName() {
        return "DeleteUserInfo";
    }

    @Override
    public void handleError(@NonNull com.syroren.im.Error error) {
        CompletionUtils.dispatchFailure(completion, error);
    }
}
