package stubs.core;

/**
 * Stand-in for the chat-room server: rooms, members, roles, attributes, mutes, user info and history.
 */
public final class ChatRoomServer {
    private ChatRoomServer() {
    }

    static void register() {
    }
}
