package com.syroren.im.model.chat.store;

import androidx.annotation.Nullable;

import com.syroren.im.model.chat.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Selection for removeMessages: the given messages and the messages with the given uuids. An
 * empty or null selection (all()) clears the whole chat.
 */
public final class RemovingClauses {
    @Nullable
    public Set<String> uuids;
    @Nullable
    public List<Message> messages = new ArrayList<>();

    public RemovingClauses one(Message message) {
        messages = new ArrayList<>();
        messages.add(message);
        return this;
    }

    /**
     * Copies the list, so later changes by the caller don't alter the selection.
     */
    public RemovingClauses some(List<Message> messages) {
        this.messages = new ArrayList<>(messages);
        return this;
    }

    public RemovingClauses all() {
        this.uuids = null;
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
