package com.syroren.im.model.id;

/**
 * A user id. Any id of 0 or above is valid; equality is by class and id.
 */
public class User extends Identifiable {
    private final long id;

    public User(long id) {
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
        return "User{" + id + "}";
    }
}
