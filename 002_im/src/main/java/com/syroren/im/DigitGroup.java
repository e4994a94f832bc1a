/*
 * Pairs a numeric group type with a group id, used both to subscribe to numeric groups and to
 * report which one a message came from.
 */
package com.syroren.im;

public class DigitGroup {
    private long type;
    private long id;
    public DigitGroup(long type, long id) {
        this.type = type;
        this.id = id;
    }
    public long getType() {
        return type;
    }
    public long getId() {
        return id;
    }
}
