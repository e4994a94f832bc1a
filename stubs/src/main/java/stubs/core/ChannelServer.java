package stubs.core;

/**
 * Stand-in for the channel server: channel members and P2C messages.
 */
public final class ChannelServer {
    private ChannelServer() {
    }

    static void register() {
    }
}
