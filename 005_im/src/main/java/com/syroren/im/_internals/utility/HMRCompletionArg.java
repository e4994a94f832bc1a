/*
 * Sends one request's result to the app's callback, either on the main queue or inline on the
 * thread that dispatches, as fixed when the object was built.
 */
package com.syroren.im._internals.utility;

import com.syroren.im.HMR;
import com.syroren.im.model.RequestId;

/**
 * Single-result counterpart of HMRCompletion: forwards to the wrapped HMR.CompletionArg, which
 * may be null. Same thread choice as HMRCompletion.
 */
public class HMRCompletionArg<T> {
    private final HMR.CompletionArg<T> completion;
    /**
     * Decided once, at construction: the main queue if built on the main thread, else null, and
     * CompletionUtils.run then calls the callback on the dispatching thread.
     */
    private final DispatchQueue dispatchQueue = CompletionUtils.queueForCaller();

    public HMRCompletionArg(RequestId requestId, HMR.CompletionArg<T> completion) {
        this.completion = completion;
    }

    void dispatchSuccess(final T result) {
        // With no callback there is nothing to do, so no empty task is posted to the main queue.
        if (completion == null) {
            return;
        }
        CompletionUtils.run(dispatchQueue, new Runnable() {
            @Override
            public void run() {
                // The result is passed on exactly as received, null included.
                completion.onSuccess(result);
            }
        });
    }

    void dispatchFailure(final com.syroren.im.Error error) {
        if (completion == null) {
            return;
        }
        CompletionUtils.run(dispatchQueue, new Runnable() {
            @Override
            public void run() {
                completion.onFailed(error);
            }
        });
    }
}
