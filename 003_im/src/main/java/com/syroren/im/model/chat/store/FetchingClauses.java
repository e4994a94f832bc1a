/*
 * Holds the three optional bounds that ActFetchMessages reads: an exclusive lower anchor, an
 * exclusive upper anchor and a row limit. The fields are public and mutable. Each setter
 * overwrites only its own field, so earlier settings persist until all().
 */
package com.syroren.im.model.chat.store;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.text.TextUtils;

import com.syroren.im.model.chat.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Query for ChatStoreService.fetchMessages. Setters return this for chaining, and all() resets
 * every field. A null limitCount means no limit.
 */
public final class FetchingClauses {
    @Nullable
    public Long limitCount;
    @Nullable
    public Message topAnchor;
    @Nullable
    public Message bottomAnchor;

    /**
     * Stored boxed, so null still means no limit. The fetcher drops the limit when both anchors
     * are set.
     */
    public FetchingClauses limits(long count) {
        this.limitCount = count;
        return this;
    }

    /**
     * 获取 bottomAnchor 之前的
     */
    public FetchingClauses before(@NonNull Message anchor) {
        this.bottomAnchor = anchor;
        return this;
    }

    /**
     * 获取 topAnchor 之后的
     */
    public FetchingClauses after(@NonNull Message anchor) {
        this.topAnchor = anchor;
        return this;
    }

    public FetchingClauses all() {
        this.topAnchor = null;
        this.bottomAnchor = null;
        this.limitCount = null;
        return this;
    }

    @Override
    public String toString() {
        String str = "FetchingClauses{";
        // Prints All only when all three fields are null; otherwise it lists the set ones. For
        // example, limits(20) alone gives FetchingClauses{limit: 20}.
        if (limitCount == null && topAnchor == null && bottomAnchor == null) {
            str += "All";
        } else {
            List<String> strs = new ArrayList<>();
            if (bottomAnchor != null)
                strs.add("before: " + bottomAnchor);
            if (topAnchor != null)
                strs.add("after: " + topAnchor);
            if (limitCount != null)
                strs.add("limit: " + limitCount);
            str += TextUtils.join(", ", strs);
        }
        str += "}";
        return str;
    }
}
