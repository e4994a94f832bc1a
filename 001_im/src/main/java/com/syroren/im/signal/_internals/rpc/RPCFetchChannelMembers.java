/*
 * Asks the broadcast_online_group_interface service for one page of a group's members through
 * GetGroupUserList and reports them as a list of User. requestObj turns the constructor's group,
 * offset and num into a PCS_GroupUserListReq tagged with the app id; handleSuccess or handleError
 * then hands the outcome to the stored completion.
 */
package com.syroren.im.signal._internals.rpc;

import android.support.annotation.NonNull;

import com.syroren.im._internals.HMRContext;
import com.syroren.im._internals.yyp.ChatRoomRPC;
import com.syroren.im._internals.yyp.packet.Marshallable;
import com.syroren.im._internals.yyp.packet.Uint32;
import com.syroren.im._internals.yyp.packet.Uint64;
import com.syroren.im.model.completion.CompletionUtils;
import com.syroren.im.model.completion.RichCompletionArg;
import com.syroren.im.model.id.User;
import com.syroren.im.signal._internals.proto.SignalYYProto;

import java.util.LinkedList;
import java.util.List;

public final class RPCFetchChannelMembers
        extends ChatRoomRPC<SignalYYProto.PCS_GroupUserListRes> {

    private String group;
    private int offset;
    private int num;
    private RichCompletionArg<List<User>> completion;

    public RPCFetchChannelMembers(String group, int offset, int num, RichCompletionArg<List<User>> completion) {
        this.group = group;
        this.offset = offset;
        this.num = num;
        this.completion = completion;
    }

    @Override
    public String getFunctionName() {
        return "GetGroupUserList";
    }

    @Override
    public String getChatroomServiceName() {
        return "broadcast_online_group_interface";
    }

    @Override
    public Marshallable requestObj() {
        SignalYYProto.PCS_GroupUserListReq req = new SignalYYProto.PCS_GroupUserListReq();
        req.appkey = Uint32.toUInt(HMRContext.appId.longValue());
        req.group = group;
        // For the page holding members 100 to 149, offset 100 and num 50 go out as pos 100 and num
        // 50.
        req.num = Uint32.toUInt(num);
        req.pos = Uint32.toUInt(offset);
        return req;
    }

    @Override
    public void handleSuccess(@NonNull SignalYYProto.PCS_GroupUserListRes response) {
        // The uids are copied out of a HashSet, so the list follows hash iteration order, not the
        // order the server sent them in.
        List<User> users = new LinkedList<>();
        for (Uint64 uid: response.users) {
            users.add(new User(uid.longValue()));
        }
        CompletionUtils.dispatchSuccess(completion, users);
    }


    @Override
    public void handleError(@NonNull com.syroren.im.Error error) {
        CompletionUtils.dispatchFailure(completion, error);
    }
}
