/*
 * Holds two mutable settings with plain getters and setters. Neither setter checks its value, so a
 * null fetch strategy or any flag is stored as given.
 */
package com.syroren.im.model.option;

/**
 * Options used by init, login and token refresh. Defaults: not delegate mode, no fetch strategy.
 */
public class HummerOptions {
    private boolean isDelegateMode;
    private FetchStrategy fetchStrategy;

    public HummerOptions() {
    }

    public boolean getIsDelegateMode() {
        return isDelegateMode;
    }

    public void setIsDelegateMode(boolean isDelegateMode) {
        this.isDelegateMode = isDelegateMode;
    }

    public FetchStrategy getFetchStrategy() {
        return fetchStrategy;
    }

    public void setFetchStrategy(FetchStrategy fetchStrategy) {
        this.fetchStrategy = fetchStrategy;
    }

    @Override
    public String toString() {
        // The strategy prints through FetchStrategy.toString as its core name, for example
        // IgnoreBefore, or as null when unset.
        return "HummerOptions{isDelegateMode=" + isDelegateMode + ", fetchStrategy=" + fetchStrategy + "}";
    }
}
