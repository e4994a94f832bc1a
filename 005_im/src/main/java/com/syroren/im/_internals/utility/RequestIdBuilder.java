package com.syroren.im._internals.utility;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands out request ids, unique within the process: replies are matched to requests by id.
 */
public final class RequestIdBuilder {
    private static final AtomicLong lastId = new AtomicLong(0);

    private RequestIdBuilder() {
    }

    public static long generateRequestId() {
        return lastId.incrementAndGet();
    }
}
