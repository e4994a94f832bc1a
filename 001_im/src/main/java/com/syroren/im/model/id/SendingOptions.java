/*
 * Declares no members; SignalService.sendMessage takes one and passes it to its send RPC.
 */
package com.syroren.im.model.id;

public interface SendingOptions {
}
