package com.syroren.im.model.id;

/**
 * A group id. Any id of 0 or above is valid; equality is by class and id.
 */
public class Group extends Identifiable {
    private final long id;

    public Group(long id) {
        this.id = id;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public boolean valid() {
        return id >= 0;
    }

    @Override
    public String toString() {
        return "Group{" + id + "}";
    }
}
