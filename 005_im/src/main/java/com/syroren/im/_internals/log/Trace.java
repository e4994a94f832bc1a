package com.syroren.im._internals.log;

import java.util.Locale;

/**
 * Builds one log line: {@code method | message | key: value, key: value}. Passed to Log, which
 * logs its toString().
 */
public final class Trace {
    private final StringBuilder text;
    private boolean hasInfo;

    private Trace(String method) {
        text = new StringBuilder(String.valueOf(method));
    }

    public static Trace method(String method) {
        return new Trace(method);
    }

    public Trace msg(Object message) {
        text.append(" | ").append(message);
        return this;
    }

    public Trace msg(String format, Object... args) {
        return msg((Object) String.format(Locale.US, format, args));
    }

    public Trace info(String key, Object value) {
        text.append(hasInfo ? ", " : " | ").append(key).append(": ").append(value);
        hasInfo = true;
        return this;
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
