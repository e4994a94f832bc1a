package com.syroren.im.model.auth;

/**
 * Supplies a fresh token for a user, e.g. when the current one has expired.
 */
public interface TokenProvider {
    byte[] getToken(long uid);
}
