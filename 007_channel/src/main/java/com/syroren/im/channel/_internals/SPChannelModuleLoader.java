/*
 * Registers a single module with the service provider: initModule does nothing, and getServices
 * maps ChannelService to a new ChannelServiceImpl on each call.
 */
package com.syroren.im.channel._internals;

import com.syroren.im._internals.shared.ServiceProvider;
import com.syroren.im.channel.ChannelService;

import java.util.HashMap;
import java.util.Map;

public class SPChannelModuleLoader implements ServiceProvider.ModuleLoader {

    @Override
    public void initModule() {

    }

    @Override
    public Map<Class, ServiceProvider.Service> getServices() {
        return new HashMap<Class, ServiceProvider.Service>() {{
            put(ChannelService.class, new ChannelServiceImpl());
        }};
    }
}
