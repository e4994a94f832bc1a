/*
 * Defines the numeric id shared by users and groups, and an equality test over it.
 */
package com.syroren.im.id;

/**
 * 系列标识定义
 *
 * <br/>
 *
 */
public interface Identifiable {
    long getId();

    static boolean equals(Identifiable one, Identifiable another) {
        // fast non-equalities
        if (one == null || another == null) {
            return false;
        }

        if (one == another) {
            return true;
        }

        /**
         * 识别发出值是否相同的主体，一般为：Group，User
         */
        if (!another.getClass().isAssignableFrom(one.getClass()) &&
                !one.getClass().isAssignableFrom(another.getClass())) {
            return false;
        }

        return one.getId() == another.getId();
    }
}
