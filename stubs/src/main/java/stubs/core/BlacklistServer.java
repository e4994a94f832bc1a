package stubs.core;

/**
 * Stand-in for the blacklist server: each user's blacklist.
 */
public final class BlacklistServer {
    private BlacklistServer() {
    }

    static void register() {
    }
}
