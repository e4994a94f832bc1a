/*
 * Sends leveled log lines to an installed Logger or, when none is set, to Android's logcat,
 * prefixing each with the process id and thread name. The v, d, i, w, e and r entry points use
 * levels 0 to 4 and 10, call toString on the message, and all go through write. The logger is one
 * static field shared by every caller, and setLogger replaces it wholesale.
 */
package com.syroren.im._internals.log;

import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;

/**
 * <p>Internal use only.</p>
 */
@SuppressWarnings("WeakerAccess")
public final class Log {
    public interface Logger {
        @Retention(RetentionPolicy.SOURCE)
        @interface Level {}
        void log(@Level int level, @NonNull String message);
    }

    /**
     * A null msg throws NullPointerException before anything is written.
     */
    public static void v(String tag, Object msg) {
        write(0, tag, msg.toString());
    }

    public static void d(String tag, Object msg) {
        write(1, tag, msg.toString());
    }

    public static void i(String tag, Object msg) {
        write(2, tag, msg.toString());
    }

    public static void w(String tag, Object msg) {
        write(3, tag, msg.toString());
    }

    public static void e(String tag, Object msg) {
        write(4, tag, msg.toString());
    }

    /**
     * Level 10 is outside 0 to 4, so without a logger it is printed at INFO.
     */
    public static void r(String tag, Object msg) {
        write(10, tag, msg.toString());
    }

    public static void setLogger(@NonNull Logger logger) {
        Log.logger = logger;
    }

    public static Logger getLogger(){
        return logger;
    }

    private static Logger logger;

    private static void write(@Logger.Level int level, String tag, String message) {
        if(logger != null) {
            logger.log(level, stringFrom(tag, message));
        } else {
            // With no logger, levels 0 to 4 become VERBOSE to ERROR (any other INFO) and the tag is
            // empty. The real tag is carried inside the message text instead.
            android.util.Log.println(level >= 0 && level <= 4 ? level + 2 : android.util.Log.INFO, "", stringFrom(tag, message));
        }
    }

    private static String stringFrom(String tag, String message) {
        Thread currentThread = Thread.currentThread();
        String threadInfo = currentThread.getName();

        int pid = android.os.Process.myPid();

        if (tag == null) {
            return String.format(Locale.US, "(%d-%-12s)%s", pid, threadInfo, message, pid);
        }

        // The thread name is left-aligned and padded to 12 characters, e.g. pid 1234 on "main"
        // with tag "T" gives "(1234-main        )[T] hello".
        return String.format(Locale.US, "(%d-%-12s)[%s] %s", pid, threadInfo, tag, message);
    }
}
