package com.syroren.im.model.id;

/**
 * A chat-room id. Valid ids lie in 1..4294967294 (an unsigned 32-bit value on the wire); equality
 * is by class and id.
 */
public class ChatRoom extends Identifiable {
    private final long id;

    public ChatRoom(long id) {
        this.id = id;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public boolean valid() {
        return id >= 1 && id <= 4294967294L;
    }

    @Override
    public String toString() {
        return "ChatRoom{" + id + "}";
    }
}
