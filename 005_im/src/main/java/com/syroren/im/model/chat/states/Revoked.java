package com.syroren.im.model.chat.states;

import com.syroren.im.model.chat.Message;

/**
 * Terminal state: the message was revoked.
 */
public final class Revoked implements Message.State {

    public Revoked() {
    }

    @Override
    public String toString() {
        return "[Revoked]";
    }
}
