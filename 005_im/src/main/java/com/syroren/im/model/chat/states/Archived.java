package com.syroren.im.model.chat.states;

import com.syroren.im.model.chat.Message;

/**
 * Terminal state: the message was delivered and archived.
 */
public final class Archived implements Message.State {

    public Archived() {
    }

    @Override
    public String toString() {
        return "[Archived]";
    }
}
