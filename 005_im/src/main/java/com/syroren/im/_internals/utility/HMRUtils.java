/*
 * Computes a 32-bit djb2 string hash (hash times 33 plus each char), kept in a long masked to the
 * unsigned range.
 */
package com.syroren.im._internals.utility;

public class HMRUtils {

    public static long djbHash(String str) {
        long hash = 5381;
        for(int i = 0; i < str.length(); i++) {
            hash = ((hash << 5) & 0xFFFFFFFFL) + hash & 0xFFFFFFFFL;   /* hash * 33 + c */
            hash = hash + str.charAt(i);
            hash = hash & 0xFFFFFFFFL;
        }
        return hash;
    }
}
