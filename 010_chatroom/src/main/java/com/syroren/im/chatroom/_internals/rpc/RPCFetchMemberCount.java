/*
 * Asks the server how many users are in a chat room and delivers the count as an Integer.
 * requestObj sends the room id, with the app id set in the request's appkey field. handleSuccess
 * logs the room id and count echoed in the response. It then converts the unsigned 32-bit total to
 * an int for the completion. Errors go to the completion unchanged.
 */
package com.syroren.im.chatroom._internals.rpc;

import android.support.annotation.NonNull;

import com.syroren.im._internals.HMRContext;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im._internals.yyp.YYPRPC;
import com.syroren.im._internals.yyp.packet.Marshallable;
import com.syroren.im._internals.yyp.packet.Uint32;
import com.syroren.im.chatroom._internals.ChatRoomServiceImpl;
import com.syroren.im.chatroom._internals.proto.ChatRoomProto;
import com.syroren.im.model.completion.CompletionUtils;
import com.syroren.im.model.completion.RichCompletionArg;

public class RPCFetchMemberCount extends YYPRPC<ChatRoomProto.PCS_ChatRoomUserCountRes> {
    /**
     * The room id is held as an int here, while the sibling requests take long ids; it is passed
     * to Uint32.toUInt as it stands.
     */
    private final int roomId;
    private final RichCompletionArg<Integer> completion;

    public RPCFetchMemberCount(int roomId, RichCompletionArg<Integer> completion) {
        this.roomId = roomId;
        this.completion = completion;
    }

    @Override
    public String getFunctionName() {
        return "GetUserCount";
    }

    @Override
    public String getServiceName() {
        return ChatRoomServiceImpl.getServiceName("chatroom_online_query_d");
    }

    @Override
    public Marshallable requestObj() {
        ChatRoomProto.PCS_ChatRoomUserCountReq req = new ChatRoomProto.PCS_ChatRoomUserCountReq();
        req.appkey = Uint32.toUInt(HMRContext.appId);
        req.roomId = Uint32.toUInt(roomId);
        return req;
    }

    @Override
    public void handleSuccess(@NonNull ChatRoomProto.PCS_ChatRoomUserCountRes response) throws Throwable {
        // The logged values come from the response, not from this object's fields, so the log
        // shows what the server reported back.
        Log.i("RPCFetchMemberCount", Trace.method("handleSuccess")
                .info("roomId", response.roomId).info("count", response.totalCount));
        // intValue turns the unsigned total into the int type that the completion expects.
        CompletionUtils.dispatchSuccess(completion, response.totalCount.intValue());
    }

    @Override
    public void handleError(@NonNull com.syroren.im.Error error) {
        CompletionUtils.dispatchFailure(completion, error);
    }
}
