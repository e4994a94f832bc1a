/*
 * Buckets an Identifiable into 0 to 63 using the hash code of its id's string form.
 */
package com.syroren.im._internals.chatsvc;

import com.syroren.im.model.id.Identifiable;

public class IdentifiableHelper {

    public static final int MODULO = 64;

    public static int hash(Identifiable target) {
        return Math.abs((target.getId()+"").hashCode()) % MODULO;
    }
}
