/*
 * Decodes a room-info update broadcast into an UpdateChatRoomMsg that maps each changed
 * BasicInfoType to its new string value. After the URI check, each property key from the body is
 * converted by name into a BasicInfoType. One server key is renamed before that conversion.
 */
package com.syroren.im.chatroom._internals.msgparser;

import com.syroren.im.HMR;
import com.syroren.im._internals.mq.MQService;
import com.syroren.im.chatroom.ChatRoomInfo;
import com.syroren.im.chatroom._internals.packet.Receiver;
import com.syroren.im.chatroom._internals.proto.ChatRoomProto;
import com.syroren.im.id.ChatRoom;

import java.util.HashMap;
import java.util.Map;

public class UpdateChatRoomMsgParser implements MQService.BCMessageParser {

    @Override
    public String serviceName() {
        return "chatroom_auther";
    }

    @Override
    public String functionName() {
        return "UpdateChatRoomInfoBc";
    }

    @Override
    public HMR.Message parse(byte[] msg) {
        Receiver receiver = new Receiver(msg);
        receiver.parseHeader();

        // Other URIs return null before the body is unmarshalled.
        if (receiver.getUri().intValue() != 270541) {
            return null;
        }

        ChatRoomProto.PCS_UpdateChatRoomInfoBc body = new ChatRoomProto.PCS_UpdateChatRoomInfoBc();
        receiver.unmarshallWrap(body);
        ChatRoom chatRoom = new ChatRoom(body.roomid.longValue());
        Map<ChatRoomInfo.BasicInfoType, String> changeBasicInfoMap = new HashMap<>();
        // Each key must match a BasicInfoType constant name exactly for valueOf. An empty props
        // map gives an empty change map.
        for (Map.Entry<String, String> entry : body.props.entrySet()) {
            String key = entry.getKey();
            // The server sends the app extra field under the key "Extention"
            if (key.equals("Extention")) {
                key = "AppExtra";
            }
            // If props holds both "Extention" and "AppExtra", both land on AppExtra, and whichever
            // entry the iteration reaches last overwrites the other.
            changeBasicInfoMap.put(ChatRoomInfo.BasicInfoType.valueOf(key), entry.getValue());
        }
        return new UpdateChatRoomMsg(chatRoom, changeBasicInfoMap);
    }

    /**
     * Static nested class, so unlike the other message classes here it holds no parser reference.
     */
    public static class UpdateChatRoomMsg implements HMR.Message {
        public ChatRoom chatRoom;
        public Map<ChatRoomInfo.BasicInfoType, String> changeBasicInfoMap;

        public UpdateChatRoomMsg(ChatRoom chatRoom, Map<ChatRoomInfo.BasicInfoType, String> changeBasicInfoMap) {
            this.chatRoom = chatRoom;
            this.changeBasicInfoMap = changeBasicInfoMap;
        }
    }
}
