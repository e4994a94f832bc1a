/*
 * Base for any identity defined by a numeric id. The instance equals requires the exact same class
 * and id. The static equals also accepts a subclass relation between the two classes.
 */
package com.syroren.im.model.id;

public abstract class Identifiable {

    public abstract long getId();

    public abstract boolean valid();

    /**
     * Equal when of the same class with the same id; kinds with more to their identity override.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return getId() == ((Identifiable) o).getId();
    }

    @Override
    public int hashCode() {
        long id = getId();
        // Folds the 64-bit id into 32 bits. For example, id 0x100000002 gives high word 1 XOR low
        // word 2, which is 3.
        return (int) (id ^ (id >>> 32));
    }

    public static boolean equals(Identifiable a, Identifiable b) {
        // Returns false if either side is null, even when both are null. This differs from the
        // instance equals.
        if (a == null || b == null) return false;
        if (a == b) return true;
        if (b.getClass().isAssignableFrom(a.getClass())
                || a.getClass().isAssignableFrom(b.getClass())) {
            return a.getId() == b.getId();
        }
        return false;
    }
}
