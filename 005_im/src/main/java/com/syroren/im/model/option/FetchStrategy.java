package com.syroren.im.model.option;

/**
 * Where message fetching starts after login. The name is what goes to the core.
 */
public final class FetchStrategy {
    /** Go on from the last fetched position. */
    public static final FetchStrategy CONTINUOUSLY = new FetchStrategy("Continuously");
    /** Skip everything sent before the login. */
    public static final FetchStrategy IGNORE_BEFORE = new FetchStrategy("IgnoreBefore");
    /** Fetch the histories again. */
    public static final FetchStrategy RELOAD_HISTORIES = new FetchStrategy("ReloadHistories");

    private final String name;

    private FetchStrategy(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
