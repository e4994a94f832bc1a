/*
 * Immutable progress snapshot: its fields are final, so each update needs a new object passed to
 * Content.setProgress.
 */
package com.syroren.im.model.chat;

/**
 * Transfer progress of a content, in bytes.
 */
public class ContentProgress {
    private final long total;
    private final long current;

    public ContentProgress(long total, long current) {
        this.total = total;
        this.current = current;
    }

    public long getTotal() {
        return total;
    }

    public long getCurrent() {
        return current;
    }

    @Override
    public String toString() {
        // For example, 512 of 2048 bytes prints "ContentProgress{512/2048}". Current is not
        // checked against total.
        return "ContentProgress{" + current + "/" + total + "}";
    }
}
