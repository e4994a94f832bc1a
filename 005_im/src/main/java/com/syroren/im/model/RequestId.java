package com.syroren.im.model;

/**
 * Identifies one request. Two ids are equal when their numbers are, so a reply that echoes only
 * the number finds the pending entry again.
 */
public final class RequestId {
    private final long id;
    private final long currentTimeMillis;

    public RequestId(long id) {
        this.id = id;
        this.currentTimeMillis = System.currentTimeMillis();
    }

    public long getId() {
        return id;
    }

    /**
     * Creation time of this object, used as the start time of the request it names.
     */
    public long getCurrentTimeMillis() {
        return currentTimeMillis;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RequestId && ((RequestId) o).id == id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }
}
