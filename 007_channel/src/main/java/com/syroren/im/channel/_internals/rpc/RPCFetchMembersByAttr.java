/*
 * Asks the chat-room query service for the members of a channel, filtered by a key and a property,
 * and delivers the matching members as User objects through one completion. It differs from the
 * plain member fetch only in the function name and in the two extra request fields. The response's
 * uids are wrapped as users in server order, and an error goes unchanged to the same completion.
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

public final class RPCFetchMembersByAttr extends ChatRoomRPC<ChannelYYProto.PCS_ChannelServiceUserListWithPropertyRes> {

    private String channelId;
    /**
     * The key and prop are only stored and copied into the request, so what they select is decided
     * by the server.
     */
    private String key;
    private String prop;
    private RichCompletionArg<List<User>> completion;

    public RPCFetchMembersByAttr(String channelId,
                                 String key,
                                 String prop,
                                 RichCompletionArg<List<User>> completion) {
        this.channelId = channelId;
        this.key = key;
        this.prop = prop;
        this.completion = completion;
    }

    @Override
    public String getChatroomServiceName() {
        return "channel_service_query";
    }

    @Override
    public String getFunctionName() {
        return "GetSpecificUserList";
    }

    @Override
    public Marshallable requestObj() {
        ChannelYYProto.PCS_ChannelServiceUserListWithPropertyReq request = new ChannelYYProto.PCS_ChannelServiceUserListWithPropertyReq();
        // The app id is taken from HMRContext when requestObj runs.
        request.appid = Uint32.toUInt(HMRContext.appId);
        request.channelId = channelId;
        request.key = key;
        // Neither key nor prop is checked here, so a null value is placed into the request as it
        // is.
        request.prop = prop;
        return request;
    }

    @Override
    public void handleSuccess(@NonNull ChannelYYProto.PCS_ChannelServiceUserListWithPropertyRes response) {
        // An empty uid list still ends in a success callback, with an empty list.
        List<User> userList = new ArrayList<>();
        for (Uint64 uid : response.users) {
            userList.add(new User(uid.longValue()));
        }
        CompletionUtils.dispatchSuccess(completion, userList);
    }

    @Override
    public void handleError(@NonNull com.syroren.im.Error error) {
        CompletionUtils.dispatchFailure(completion, error);
    }

}
