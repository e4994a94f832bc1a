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

    public RemovingClauses all() {
        this.uuids = null;
        this.messages = null;
        return this;
    }
}
