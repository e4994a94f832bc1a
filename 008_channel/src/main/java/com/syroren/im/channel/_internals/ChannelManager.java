package com.syroren.im.channel._internals;

import com.syroren.im.channel.ChannelService;

/**
 * Holds the one ChannelService of the program. Each ChannelServiceImpl registers itself for native
 * notifications, so a second instance would deliver every push twice.
 */
public class ChannelManager {
    private static ChannelService instance;

    public static synchronized ChannelService createInstance() {
        if (instance == null) {
            instance = new ChannelServiceImpl();
        }
        return instance;
    }
}
