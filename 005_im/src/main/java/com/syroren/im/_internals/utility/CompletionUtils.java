package com.syroren.im._internals.utility;

import android.os.Looper;

/**
 * A null completion is skipped, so callers can pass an optional completion straight through.
 */
public final class CompletionUtils {
    private CompletionUtils() {
    }

    public static void dispatchSuccess(HMRCompletion completion) {
        if (completion != null) {
            completion.dispatchSuccess();
        }
    }

    public static void dispatchFailure(HMRCompletion completion, com.syroren.im.Error error) {
        if (completion != null) {
            completion.dispatchFailure(error);
        }
    }

    public static <T> void dispatchSuccess(HMRCompletionArg<T> completion, T arg) {
        if (completion != null) {
            completion.dispatchSuccess(arg);
        }
    }

    public static <T> void dispatchFailure(HMRCompletionArg<T> completion, com.syroren.im.Error error) {
        if (completion != null) {
            completion.dispatchFailure(error);
        }
    }

    /**
     * The main queue when called on the main thread, else null (callbacks run inline).
     */
    static DispatchQueue queueForCaller() {
        return Looper.myLooper() == Looper.getMainLooper() ? DispatchQueue.main : null;
    }

    static void run(DispatchQueue queue, Runnable runnable) {
        if (queue == null) {
            runnable.run();
        } else {
            queue.async(runnable);
        }
    }
}
