/*
 * Holds the callbacks for an operation that yields a value of type T, delivering either the value
 * or an Error to a single handler on a DispatchQueue picked at construction. Unlike Completion, it
 * has no before or after hooks and no decoration, and setting a handler again replaces the
 * previous one. Code in this package fires it through the package-private dispatch methods,
 * normally via CompletionUtils.
 */
package com.syroren.im.shared.completion;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im.shared.DispatchQueue;

@SuppressWarnings("unused")
public class CompletionArg<T> {
    private static final String TAG = "CompletionArg";

    private OnSuccessArg<T> successHandler;
    private OnFailed failureHandler;

    private final DispatchQueue dispatchQueue;
    /**
     * Same queue choice as Completion: the main looper when created on the main thread, the shared
     * DispatchQueue.direct otherwise.
     */
    public CompletionArg() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dispatchQueue = new DispatchQueue(new DispatchQueue.LooperHandlerProvider(Looper.getMainLooper()));
            Log.i(TAG, Trace.once().method("CompletionArgInit").info("main dispatchQueue", dispatchQueue));
        } else {
            dispatchQueue = DispatchQueue.direct;
            Log.i(TAG, Trace.once().method("CompletionArgInit").info("internal dispatchQueue", dispatchQueue));
        }
    }

    public CompletionArg(@NonNull Handler handler) {
        dispatchQueue = new DispatchQueue(new DispatchQueue.LooperHandlerProvider(handler.getLooper()));
        Log.i(TAG, Trace.once().method("CompletionArgInit").info("custom dispatchQueue with handler", dispatchQueue));
    }

    /**
     * The handler fields are read when the queued task runs, not when dispatch is called, so a
     * handler set after dispatch is still used if the queue has not yet run the task.
     */
    public CompletionArg<T> onSuccess(@NonNull OnSuccessArg<T> handler) {
        successHandler = handler;
        return this;
    }

    public CompletionArg<T> onFailure(@NonNull OnFailed handler) {
        failureHandler = handler;
        return this;
    }

    /**
     * With no success handler, the result is dropped after a log line.
     */
    void dispatchSuccess(final @NonNull T result) {
        Log.d(TAG, Trace.once().method("dispatchSuccess").info("dispatchQueue", dispatchQueue));
        dispatchQueue.async(() -> {
            Log.i(TAG, Trace.once().method("dispatchSuccess").msg("dispatchQueue async, run"));
            if (successHandler != null) {
                successHandler.onSuccess(result);
            } else {
                Log.i(TAG, Trace.once().method("dispatchSuccess").msg("dispatchQueue async, success handler = null"));
            }
        });
    }

    void dispatchFailure(@NonNull final com.syroren.im.Error result) {
        Log.i(TAG, Trace.once().method("dispatchFailure")
                .info("result", result.toString())
                .info("dispatchQueue", dispatchQueue));
        dispatchQueue.async(() -> {
            if (failureHandler != null) {
                Log.i(TAG, Trace.once().method("dispatchFailure").info("result", result.toString()));
                failureHandler.onFailed(result);
            } else {
                Log.i(TAG, Trace.once().method("dispatchFailure").msg("dispatchQueue async, failure handler = null"));
            }
        });
    }
}
