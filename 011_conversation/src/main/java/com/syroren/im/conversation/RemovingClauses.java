package com.syroren.im.conversation;

import android.support.annotation.Nullable;

import com.syroren.im.HMR;

import java.util.ArrayList;
import java.util.List;

/**
 * Selection for removeMessages. The default empty list removes nothing. all() sets null, which
 * clears the whole conversation.
 */
public final class RemovingClauses {
    @Nullable
    public List<HMR.Message> messages = new ArrayList<>();

    public RemovingClauses one(HMR.Message message) {
        messages = new ArrayList<>();
        messages.add(message);
        return this;
    }

    /**
     * Copies the list, so later changes by the caller don't alter the selection.
     */
    public RemovingClauses some(List<HMR.Message> messages) {
        this.messages = new ArrayList<>(messages);
        return this;
    }

    public RemovingClauses all() {
        this.messages = null;
        return this;
    }

    @Override
    public String toString() {
        String str = "RemovingClauses{";
        if (messages == null) {
            str += "All";
        } else if (messages.size() == 1) {
            str += "One";
        } else {
            str += "Some";
        }
        str += "}";
        return str;
    }
}
