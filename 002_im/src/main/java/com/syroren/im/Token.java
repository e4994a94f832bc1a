/*
 * Pairs a token type with raw token bytes; a Provider hands it over during Hummer.login.
 */
package com.syroren.im;

public class Token {
    public interface Provider {
        public Token getToken();
    }
    public enum Type {
        Overseas, Suncloud, Domestic,
    }
    private Type type;
    private byte[] token;
    public Token(Type type, byte[] token) {
        this.type = type;
        this.token = token;
    }
    public Type getType() {
        return type;
    }
    /**
     * Returns the enum position (Overseas 0, Suncloud 1, Domestic 2), so reordering Type changes
     * the value.
     */
    public int getTypeIntValue() {
        return type.ordinal();
    }
    public byte[] getToken() { return token; }
}
