package com.syroren.im.model.message;

/**
 * Kinds of P2P/P2C messages; getType() is the number on the wire.
 */
public enum MessageType {
    TEXT(1);

    private final int type;

    MessageType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
