package com.syroren.im._internals.utility;

import com.syroren.im.HMR;
import com.syroren.im.model.RequestId;
import com.syroren.im.model.completion.OnFailure;
import com.syroren.im.model.completion.OnSuccess;

/**
 * Internal completion of one request. A result runs the handler set by onSuccess/onFailure, then
 * the wrapped HMR.Completion; either may be missing. Built on the main thread, the callbacks are
 * posted to the main queue; built on any other thread, they run on the thread that dispatches.
 */
public class HMRCompletion {
    private final RequestId requestId;
    private final HMR.Completion completion;
    private final DispatchQueue dispatchQueue = CompletionUtils.queueForCaller();

    private OnSuccess successHandler;
    private OnFailure failureHandler;

    public HMRCompletion() {
        this(null, null);
    }

    public HMRCompletion(RequestId requestId) {
        this(requestId, null);
    }

    public HMRCompletion(RequestId requestId, HMR.Completion completion) {
        this.requestId = requestId;
        this.completion = completion;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public HMRCompletion onSuccess(OnSuccess handler) {
        // Only one handler is kept, and a later call replaces it.
        successHandler = handler;
        return this;
    }

    public HMRCompletion onFailure(OnFailure handler) {
        failureHandler = handler;
        return this;
    }

    void dispatchSuccess() {
        CompletionUtils.run(dispatchQueue, new Runnable() {
            @Override
            public void run() {
                if (successHandler != null) {
                    successHandler.onSuccess();
                }
                if (completion != null) {
                    completion.onSuccess();
                }
            }
        });
    }

    void dispatchFailure(final com.syroren.im.Error error) {
        CompletionUtils.run(dispatchQueue, new Runnable() {
            @Override
            public void run() {
                if (failureHandler != null) {
                    failureHandler.onFailure(error);
                }
                if (completion != null) {
                    completion.onFailed(error);
                }
            }
        });
    }
}
