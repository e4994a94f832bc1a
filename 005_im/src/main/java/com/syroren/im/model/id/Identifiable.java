package com.syroren.im.model.id;

public abstract class Identifiable {

    public abstract long getId();

    public abstract boolean valid();

    /**
     * Null on either side gives false. Ids are compared only when one class is assignable from the
     * other, so equal ids of unrelated types differ.
     */
    public static boolean equals(Identifiable a, Identifiable b) {
        if (a == null || b == null) return false;
        if (a == b) return true;
        if (b.getClass().isAssignableFrom(a.getClass())
                || a.getClass().isAssignableFrom(b.getClass())) {
            return a.getId() == b.getId();
        }
        return false;
    }
}
