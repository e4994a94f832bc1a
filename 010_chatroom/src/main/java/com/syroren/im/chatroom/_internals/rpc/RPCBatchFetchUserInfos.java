/*
 * Looks up the key-value info of a set of users in one chat room. requestObj turns each User into
 * a Uint64 id for the request's id set. handleSuccess turns the reply's Uint64-keyed map back into
 * a map keyed by new User objects. Callers therefore work with User on both sides, while the
 * request and reply carry numeric ids. Errors are forwarded unchanged to the completion.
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
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RPCBatchFetchUserInfos extends YYPRPC<ChatRoomProto.PCS_BatchGetUserInfoRes> {
    private long roomId;
    private Set<User> users;
    private RichCompletionArg<Map<User, Map<String, String>>> completion;

    public RPCBatchFetchUserInfos(long roomId, Set<User> users, RichCompletionArg<Map<User, Map<String, String>>> completion) {
        this.roomId = roomId;
        this.users = users;
        this.completion = completion;
    }

    @Override public String getServiceName() {
        return ChatRoomServiceImpl.getServiceName("chatroom_online_query_d");
    }

    @Override
    public String getFunctionName() {
        return "BatchGetUserInfo";
    }

    @Override public Marshallable requestObj() {
        ChatRoomProto.PCS_BatchGetUserInfoReq req = new ChatRoomProto.PCS_BatchGetUserInfoReq();
        req.appId = Uint32.toUInt(HMRContext.appId);
        req.roomId = Uint32.toUInt(roomId);
        Set<Uint64> userIds = new HashSet<>();
        // A null or empty users set is not rejected: the loop is skipped, and the request carries
        // an empty, non-null id set.
        if (users != null && users.size() > 0) {
            for (User user : users) {
                userIds.add(new Uint64(user.getId()));
            }
        }
        req.userIds = userIds;

        return req;
    }

    @Override public void handleSuccess(@NonNull ChatRoomProto.PCS_BatchGetUserInfoRes response) throws Throwable {
        // Capacity equal to the entry count with load factor 1.0 lets the map hold every entry
        // without resizing; for 5 entries the table has 8 slots and a threshold of 8.
        Map<User, Map<String, String>> map = new HashMap<>(response.infos.size(), 1.0F);
        for (Map.Entry<Uint64, Map<String, String>> entry : response.infos.entrySet()) {
            // Each key becomes a fresh User built from the id's long value, and the inner info map
            // is reused as the value without copying.
            map.put(new User(entry.getKey().longValue()), entry.getValue());
        }
        CompletionUtils.dispatchSuccess(completion, map);
    }

    @Override
    public void handleError(@NonNull com.syroren.im.Error error) {
        CompletionUtils.dispatchFailure(completion, error);
    }
}
