package com.syroren.im.model.message;

/**
 * Options of a peer-to-peer message. Carries nothing yet.
 */
public class P2PMessageOptions {
}
