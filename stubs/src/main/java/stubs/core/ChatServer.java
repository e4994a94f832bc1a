package stubs.core;

/**
 * Stand-in for the chat server: messages to users, groups and app sessions.
 */
public final class ChatServer {
    private ChatServer() {
    }

    static void register() {
    }
}
