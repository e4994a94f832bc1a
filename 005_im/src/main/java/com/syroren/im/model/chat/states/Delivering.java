package com.syroren.im.model.chat.states;

import com.syroren.im.model.chat.Message;

/**
 * The core is delivering the message.
 */
public final class Delivering implements Message.State {

    public Delivering() {
    }

    @Override
    public String toString() {
        return "[Delivering]";
    }
}
