package com.syroren.im.model.fetch;

/**
 * Which page of history to fetch: up to limit messages older than anchorTs (0: from the newest).
 */
public class FetchingParams {
    private long anchorTs;
    private int limit = 20;

    public FetchingParams setAnchorTs(long anchorTs) {
        this.anchorTs = anchorTs;
        return this;
    }

    public FetchingParams setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public long getAnchorTs() {
        return anchorTs;
    }

    public int getLimit() {
        return limit;
    }
}
