/*
 * Asks the chat-room query service for a channel's members and delivers them to the caller as User
 * objects through one completion. The request is built from the shared app id and the stored
 * channel id. A successful response is turned into a list of users, and an error is passed on
 * unchanged to the same completion.
 */
package com.syroren.im.channel._internals.rpc;

import android.support.annotation.NonNull;

import com.syroren.im._internals.HMRContext;
import com.syroren.im._internals.yyp.ChatRoomRPC;
import com.syroren.im._internals.yyp.packet.Marshallable;
import com.syroren.im._internals.yyp.packet.Uint32;
import com.syroren.im._internals.yyp.packet.Uint64;
import com.syroren.im.channel._internals.proto.ChannelYYProto;
import com.syroren.im.model.completion.CompletionUtils;
import com.syroren.im.model.completion.RichCompletionArg;
import com.syroren.im.model.id.User;

import java.util.ArrayList;
import java.util.List;

public final class RPCFetchMembers extends ChatRoomRPC<ChannelYYProto.PCS_ChannelServiceUserListRes> {

    private String channelId;
    private RichCompletionArg<List<User>> completion;

    public RPCFetchMembers(String channelId,
                           RichCompletionArg<List<User>> completion) {
        this.channelId = channelId;
        this.completion = completion;
    }

    @Override
    public String getChatroomServiceName() {
        return "channel_service_query";
    }

    @Override
    public String getFunctionName() {
        return "GetUserList";
    }

    @Override
    public Marshallable requestObj() {
        ChannelYYProto.PCS_ChannelServiceUserListReq request =  new ChannelYYProto.PCS_ChannelServiceUserListReq();
        // The app id is read from HMRContext when the request is built, not when this object is
        // constructed.
        request.appid = Uint32.toUInt(HMRContext.appId);
        request.channelId = channelId;
        return request;
    }

    @Override
    public void handleSuccess(@NonNull ChannelYYProto.PCS_ChannelServiceUserListRes response) {
        // If the response has no users, this stays empty and is still dispatched as a success.
        List<User> userList = new ArrayList<>();
        for (Uint64 uid : response.users) {
            // Each 64-bit uid becomes one User, in response order, and duplicates are kept.
            userList.add(new User(uid.longValue()));
        }
        CompletionUtils.dispatchSuccess(completion, userList);
    }

    @Override
    public void handleError(@NonNull com.syroren.im.Error error) {
        CompletionUtils.dispatchFailure(completion, error);
    }

}
