package stubs.core;

/**
 * Stand-in for the core's own server: login, tokens, logging, P2P text and online status.
 */
public final class Server {
    private Server() {
    }

    static void register() {
    }
}
