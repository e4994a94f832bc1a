/*
 * Null-tolerant entry points for firing Completion and CompletionArg objects; because their
 * dispatch methods are package-private, code outside this package reaches them only through these
 * helpers. A null Completion is skipped silently, while a null CompletionArg is skipped with a log
 * line.
 */
package com.syroren.im.shared.completion;

import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;

public interface CompletionUtils {
    static void dispatchSuccess(Completion completion) {
        if (completion != null) {
            Log.i("CompletionUtils", Trace.once().method("dispatchSuccess").msg("dispatchSuccess"));
            completion.dispatchSuccess();
        }
    }

    static void dispatchFailure(Completion completion, com.syroren.im.Error error) {
        if (completion != null) {
            Log.i("CompletionUtils", Trace.once().method("dispatchFailure").msg("dispatchFailure"));
            completion.dispatchFailure(error);
        }
    }

    static <T> void dispatchSuccess(CompletionArg<T> completion, T arg) {
        if (completion != null) {
            completion.dispatchSuccess(arg);
        } else {
            Log.i("CompletionUtils", Trace.once().method("dispatchSuccess").msg("dispatchQueue async, success completion = null"));
        }
    }

    static <T> void dispatchFailure(CompletionArg<T> completion, com.syroren.im.Error error) {
        if (completion != null) {
            completion.dispatchFailure(error);
        } else {
            Log.i("CompletionUtils", Trace.once().method("dispatchFailure").msg("dispatchQueue async, failure completion = null"));
        }
    }
}
