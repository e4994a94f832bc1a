/*
 * Failed state of a message. It holds the error that caused the failure, and its toString wraps
 * the error's text in brackets.
 */
package com.syroren.im.model.chat.states;

import androidx.annotation.NonNull;

import com.syroren.im.model.chat.Message;

public final class Failed implements Message.State {
    @NonNull
    public final com.syroren.im.Error error;

    public Failed(@NonNull com.syroren.im.Error error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "[Failed: " + error + "]";
    }
}
