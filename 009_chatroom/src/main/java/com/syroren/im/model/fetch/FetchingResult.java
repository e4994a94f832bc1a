/*
 * Mutable page of history, filled through chained setters that return this. Until setMessages is
 * called, getMessages returns null, and hasMore stays false until it is set.
 */
package com.syroren.im.model.fetch;

import com.syroren.im.model.chat.Message;

import java.util.List;

/**
 * One page of fetched messages and whether older ones remain.
 */
public class FetchingResult {
    private boolean hasMore;
    private List<Message> messages;

    public FetchingResult setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
        return this;
    }

    public FetchingResult setMessages(List<Message> messages) {
        this.messages = messages;
        return this;
    }

    public boolean hasMore() {
        return hasMore;
    }

    public List<Message> getMessages() {
        return messages;
    }
}
