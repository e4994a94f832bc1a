package com.syroren.im.chatroom._internals;

import com.syroren.im._internals.shared.ServiceProvider;
import com.syroren.im.chatroom.ChatRoomService;

import java.util.HashMap;
import java.util.Map;

/**
 * 聊天室模块加载
 */
public final class SPChatRoomModuleLoader implements ServiceProvider.ModuleLoader {
    @Override public void initModule() {}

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
