/*
 * Fetches the property map of one chat room and delivers it to a caller-supplied completion. The
 * constructor captures the room id and the completion. requestObj builds the request from them
 * plus the app id, which is read from HMRContext when the request is built. handleSuccess passes
 * the server's props map on, and handleError forwards the error to the same completion.
 */
package com.syroren.im.chatroom._internals.rpc;

import android.support.annotation.NonNull;

import com.syroren.im._internals.HMRContext;
import com.syroren.im._internals.yyp.YYPRPC;
import com.syroren.im._internals.yyp.packet.Marshallable;
import com.syroren.im._internals.yyp.packet.Uint32;
import com.syroren.im.chatroom._internals.ChatRoomServiceImpl;
import com.syroren.im.chatroom._internals.proto.ChatRoomProto;
import com.syroren.im.model.completion.CompletionUtils;
import com.syroren.im.model.completion.RichCompletionArg;

import java.util.Map;

public class PRCFetchChatRoomProps extends YYPRPC<ChatRoomProto.PCS_GetChatRoomPropsRes> {
    private long roomId;
    private RichCompletionArg<Map<String, String>> completion;

    public PRCFetchChatRoomProps(long roomId, RichCompletionArg<Map<String, String>> completion) {
        this.roomId = roomId;
        this.completion = completion;
    }

    @Override
    public String getServiceName() {
        return ChatRoomServiceImpl.getServiceName("chatroom_sinfo");
    }

    @Override
    public String getFunctionName() {
        return "GetChatRoomProps";
    }

    @Override public Marshallable requestObj() {
        ChatRoomProto.PCS_GetChatRoomPropsReq req = new ChatRoomProto.PCS_GetChatRoomPropsReq();
        req.appId = Uint32.toUInt(HMRContext.appId);
        req.roomId = Uint32.toUInt(roomId);
        return req;
    }

    @Override public void handleSuccess(@NonNull ChatRoomProto.PCS_GetChatRoomPropsRes response) throws Throwable {
        // The method hands over response.props itself, without copying or converting it.
        CompletionUtils.dispatchSuccess(completion, response.props);
    }

    @Override
    public void handleError(@NonNull com.syroren.im.Error error) {
        CompletionUtils.dispatchFailure(completion, error);
    }
}
