package com.syroren.im.model.chat.states;

import com.syroren.im.model.chat.Message;

/**
 * The core is preparing the message (e.g. uploading its content).
 */
public final class Preparing implements Message.State {

    public Preparing() {
    }

    @Override
    public String toString() {
        return "[Preparing]";
    }
}
