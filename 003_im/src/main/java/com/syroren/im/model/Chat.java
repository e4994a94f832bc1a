package com.syroren.im.model;

import androidx.annotation.NonNull;

import com.syroren.im.model.chat.Message;
import com.syroren.im.model.id.Identifiable;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A chat with one target (user, group, app session...) as the chat store keeps it. Two chats with
 * the same target are equal. Built by the chat store (ChatStoreService.makeChat, getChat, ...).
 */
public final class Chat {
    private final Identifiable target;
    private String extra;
    private long unreadNum;
    private Message latestMsg;
    private long timestamp;
    private int priority;
    private Set<String> tags;

    public Chat(@NonNull Identifiable target, String extra, long unreadNum, Message latestMsg,
                long timestamp, int priority, Set<String> tags) {
        this.target = target;
        this.extra = extra;
        this.unreadNum = unreadNum;
        this.latestMsg = latestMsg;
        this.timestamp = timestamp;
        this.priority = priority;
        setTags(tags);
    }

    public Identifiable getTarget() {
        return target;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public long getUnreadNum() {
        return unreadNum;
    }

    public void setUnreadNum(long unreadNum) {
        this.unreadNum = unreadNum;
    }

    public Message getLatestMsg() {
        return latestMsg;
    }

    public void setLatestMsg(Message latestMsg) {
        this.latestMsg = latestMsg;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * The chat's own mutable set: changes to it change the chat.
     */
    public Set<String> getTags() {
        return tags;
    }

    /**
     * Copies the given tags; null gives an empty set.
     */
    public void setTags(Set<String> tags) {
        this.tags = tags == null ? new LinkedHashSet<String>() : new LinkedHashSet<>(tags);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Chat && target.equals(((Chat) o).target);
    }

    @Override
    public int hashCode() {
        return target.hashCode();
    }

    @Override
    public String toString() {
        return "Chat{target=" + target + ", unread=" + unreadNum + ", priority=" + priority
                + ", timestamp=" + timestamp + ", latestMsg=" + latestMsg + ", tags=" + tags + "}";
    }
}
