/*
 * Hooks the chat-room module into the service provider. On init it registers an ID extension that
 * turns prefixed strings into ChatRoom ids and back, and getServices hands out a ChatRoomService
 * implementation.
 */
package com.syroren.im.chatroom._internals;

import com.syroren.im._internals.ChatServiceImpl;
import com.syroren.im._internals.utility.ServiceProvider;
import com.syroren.im.chatroom.ChatRoomService;
import com.syroren.im.model.id.ChatRoom;
import com.syroren.im.model.id.IDFactory;
import com.syroren.im.model.id.IDType;
import com.syroren.im.model.id.Identifiable;

import java.util.HashMap;
import java.util.Map;

/**
 * 聊天室模块加载
 */
public final class SPChatRoomModuleLoader implements ServiceProvider.ModuleLoader {
    /**
     * The same prefix is used for parsing and formatting room ids, so the two stay in step.
     */
    private static final String PREFIX = ChatServiceImpl.CHAT_ROOM_RECEIVER_PREFIX;

    /**
     * Registers the string form of room ids: "chatroom_<id>", e.g. "chatroom_42".
     */
    @Override public void initModule() {
        IDFactory.registerExtension(new IDFactory.Extension() {
            @Override public Identifiable makeId(String idString) {
                // Only the prefix followed by one or more digits matches; a sign or an empty
                // suffix returns null. Digits beyond the long range make parseLong throw
                // NumberFormatException.
                return idString.matches("^" + PREFIX + "\\d+$")
                        ? new ChatRoom(Long.parseLong(idString.substring(PREFIX.length()))) : null;
            }

            @Override public String makeString(Identifiable id) {
                // Ids of any other kind yield null.
                return id instanceof ChatRoom ? PREFIX + id.getId() : null;
            }

            @Override public IDType makeType(Identifiable id) {
                return id instanceof ChatRoom ? IDType.CHAT_ROOM : null;
            }
        });
    }

    @Override public void deInitModule() {}

    /**
     * 获取服务
     * @return 服务实现类
     */
    @Override public Map<Class, ServiceProvider.Service> getServices() {
        // Every call builds a new map holding a new ChatRoomServiceImpl, keyed by the
        // ChatRoomService interface.
        return new HashMap<Class, ServiceProvider.Service>() {{
            put(ChatRoomService.class, new ChatRoomServiceImpl());
        }};
    }
}
