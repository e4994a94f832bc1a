/*
 * Null-tolerant equality: two nulls are equal, a single null never is, otherwise one.equals(two).
 */
package com.syroren.im._internals.utility;

public final class Objects {

    public static boolean equals(Object one, Object two) {
        boolean nullMatch = (one == null && two == null);
        boolean bothNonNull = (one != null && two != null);
        return nullMatch || bothNonNull && one.equals(two);
    }
}
