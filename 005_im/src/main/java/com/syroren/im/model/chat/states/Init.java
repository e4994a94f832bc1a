package com.syroren.im.model.chat.states;

import com.syroren.im.model.chat.Message;

/**
 * Created locally, not yet handed to the core.
 */
public final class Init implements Message.State {

    public Init() {
    }

    @Override
    public String toString() {
        return "[Init]";
    }
}
