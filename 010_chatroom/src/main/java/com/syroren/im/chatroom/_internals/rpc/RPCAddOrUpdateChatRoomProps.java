/*
 * Sends a request that adds or updates key-value properties of a chat room, then reports either
 * plain success or the error to a completion. requestObj stamps the request with the app id from
 * HMRContext and the id from HMR.getMe(). Both are read when the request is built, not when the
 * object is constructed. They are sent together with the room id and the map given to the
 * constructor. The reply body is never read, so success is signalled without an argument.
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

public class RPCAddOrUpdateChatRoomProps extends YYPRPC<ChatRoomProto.PCS_CommonOperatorAuth2Res> {
    private long roomId;
    /**
     * The map is stored and placed into the request by reference, with no copy made here, so edits
     * to it before requestObj runs end up in what is sent.
     */
    private Map<String, String> infoMap;
    private RichCompletion completion;

    public RPCAddOrUpdateChatRoomProps(long roomId, Map<String, String> infoMap, RichCompletion completion) {
        this.roomId = roomId;
        this.infoMap = infoMap;
        this.completion = completion;
    }

    @Override public String getServiceName() {
        return ChatRoomServiceImpl.getServiceName("chatroom_auther");
    }

    @Override
    public String getFunctionName() {
        return "AddOrUpdateChatRoomInfo";
    }

    @Override public Marshallable requestObj() {
        ChatRoomProto.PCS_AddOrUpdateChatRoomInfoReq req = new ChatRoomProto.PCS_AddOrUpdateChatRoomInfoReq();
        req.appId = Uint32.toUInt(HMRContext.appId);
        req.uid = Uint64.toUInt(HMR.getMe().getId());
        req.roomId = Uint32.toUInt(roomId);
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
