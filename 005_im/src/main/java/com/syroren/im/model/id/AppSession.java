package com.syroren.im.model.id;

import java.util.Map;

/**
 * An app-defined session: a numeric id within an app-chosen type. Equality is by class, id and
 * type, so sessions of different types never collide.
 */
public class AppSession extends Identifiable {
    private final String type;
    private final long id;

    /**
     * The extra map is optional (null allowed) and not kept.
     */
    public AppSession(String type, long id, Map<String, String> extra) {
        this.type = type;
        this.id = id;
    }

    public String getType() {
        return type;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public boolean valid() {
        return id >= 0 && type != null && !type.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AppSession that = (AppSession) o;
        return id == that.id && (type != null ? type.equals(that.type) : that.type == null);
    }

    @Override
    public int hashCode() {
        return 31 * (int) (id ^ (id >>> 32)) + (type != null ? type.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "AppSession{" + type + ", " + id + "}";
    }
}
