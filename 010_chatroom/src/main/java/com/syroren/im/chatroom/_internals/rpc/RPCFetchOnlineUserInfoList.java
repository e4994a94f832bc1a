/*
 * Fetches the info maps of the users currently online in a chat room, keyed by user. Only the app
 * id and room id are sent, with no user list, so the server decides which users come back.
 * handleSuccess rebuilds the reply's Uint64-keyed map as a map keyed by User and dispatches it.
 * Errors go to the completion as they are.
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
import com.syroren.im.model.id.User;

import java.util.HashMap;
import java.util.Map;

public class RPCFetchOnlineUserInfoList extends YYPRPC<ChatRoomProto.PCS_OnlineUserInfoListRes> {
    private long roomId;
    private RichCompletionArg<Map<User, Map<String, String>>> completion;

    public RPCFetchOnlineUserInfoList(long roomId, RichCompletionArg<Map<User, Map<String, String>>> completion) {
        this.roomId = roomId;
        this.completion = completion;
    }

    @Override public String getServiceName() {
        return ChatRoomServiceImpl.getServiceName("chatroom_online_query_d");
    }

    @Override
    public String getFunctionName() {
        return "GetUserInfoList";
    }

    @Override public Marshallable requestObj() {
        ChatRoomProto.PCS_OnlineUserInfoListReq req = new ChatRoomProto.PCS_OnlineUserInfoListReq();
        req.appid = Uint32.toUInt(HMRContext.appId);
        req.roomid = Uint32.toUInt(roomId);
        return req;
    }

    @Override public void handleSuccess(@NonNull ChatRoomProto.PCS_OnlineUserInfoListRes response) throws Throwable {
        // Presized to the entry count with the default load factor of 0.75; for example, 10
        // entries get a 16-slot table with a threshold of 12, so they fit without a resize.
        Map<User, Map<String, String>> map = new HashMap<>(response.userInfos.size());
        for (Map.Entry<Uint64, Map<String, String>> entry : response.userInfos.entrySet()) {
            // Each numeric key becomes a new User made from its long value, and each inner map is
            // passed through without copying.
            map.put(new User(entry.getKey().longValue()), entry.getValue());
        }
        CompletionUtils.dispatchSuccess(completion, map);
    }

    @Override
    public void handleError(@NonNull com.syroren.im.Error error) {
        CompletionUtils.dispatchFailure(completion, error);
    }
}
