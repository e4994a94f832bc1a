/*
 * Sends a heartbeat that marks the current user as online in a chat room, optionally with extra
 * key-value data. requestObj fills in the app id, the room id and the id from HMR.getMe() at build
 * time. It attaches the extension map only when one was given. A successful reply completes
 * without a value, and the reply body is not read.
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

public class RPCPingChatRoom extends YYPRPC<ChatRoomProto.PCS_ChatRoomOnlineUserPingRes> {

    private final int roomId;
    private final RichCompletion completion;
    /**
     * This is the only non-final field. It may be null, and a null value leaves the request's ext
     * untouched.
     */
    private Map<String, String> extension;

    public RPCPingChatRoom(int roomId, Map<String, String> extension, RichCompletion completion) {
        this.roomId = roomId;
        this.extension = extension;
        this.completion = completion;
    }

    @Override
    public String getFunctionName() {
        return "OnlineUserHeartBeat";
    }

    @Override
    public String getServiceName() {
        return ChatRoomServiceImpl.getServiceName("chatroom_heartbeat");
    }

    @Override
    public Marshallable requestObj() {
        ChatRoomProto.PCS_ChatRoomOnlineUserPingReq req = new ChatRoomProto.PCS_ChatRoomOnlineUserPingReq();
        req.appid = Uint32.toUInt(HMRContext.appId);
        req.roomid = Uint32.toUInt(roomId);
        req.uid = Uint64.toUInt(HMR.getMe().getId());
        // When extension is null, req.ext is not assigned, so the request keeps whatever initial
        // value its own type gives ext.
        if (extension != null)
            req.ext = extension;

        return req;
    }

    @Override
    public void handleSuccess(@NonNull ChatRoomProto.PCS_ChatRoomOnlineUserPingRes response) {
        CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public void handleError(@NonNull com.syroren.im.Error error) {
        CompletionUtils.dispatchFailure(completion, error);
    }
}
