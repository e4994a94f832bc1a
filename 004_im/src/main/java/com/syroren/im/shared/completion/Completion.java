/*
 * Holds the callbacks for an operation without a result, and runs its success or failure on a
 * DispatchQueue chosen at construction. Callers chain before, on and after hooks for each outcome.
 * Code in this package fires it through dispatchSuccess or dispatchFailure, usually via
 * CompletionUtils, since both methods are package-private. When fired, it runs the before-hooks in
 * the order added, then the handler, then forwards the same outcome to a decorated completion, and
 * finally runs the after-hooks newest first.
 */
package com.syroren.im.shared.completion;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im.shared.DispatchQueue;

import java.util.LinkedList;
import java.util.List;

import junit.framework.Assert;

public class Completion {
    private static final String TAG = "Completion";

    /**
     * Pre lists run in the order added, while afterSuccess and afterFailure insert at the front:
     * adding r1 then r2 as after-hooks runs r2 before r1.
     */
    private List<Runnable> preSuccess = new LinkedList<>();
    private OnSuccess successHandler;
    private List<Runnable> postSuccess = new LinkedList<>();

    private List<Runnable> preFailure = new LinkedList<>();
    private OnFailed failureHandler;
    private List<Runnable> postFailure = new LinkedList<>();

    /**
     * Receives the same outcome after this completion's handler, dispatched on its own queue; may
     * be null.
     */
    private Completion decorated;

    private final DispatchQueue dispatchQueue;
    /**
     * A completion created on the main thread delivers to the main looper; one created on any
     * other thread uses the shared DispatchQueue.direct.
     */
    public Completion() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dispatchQueue = new DispatchQueue(new DispatchQueue.LooperHandlerProvider(Looper.getMainLooper()));
            Log.i(TAG, Trace.once().method("CompletionInit").info("main dispatchQueue", dispatchQueue));
        } else {
            dispatchQueue = DispatchQueue.direct;
            Log.i(TAG, Trace.once().method("CompletionInit").info("internal dispatchQueue", dispatchQueue));
        }
    }

    /**
     * Delivers on the looper of the given handler, whatever thread creates the completion.
     */
    public Completion(@NonNull Handler handler) {
        dispatchQueue = new DispatchQueue(new DispatchQueue.LooperHandlerProvider(handler.getLooper()));
        Log.i(TAG, Trace.once().method("CompletionInit").info("custom dispatchQueue with handler", dispatchQueue));
    }

    /**
     * The assertion fails if a non-null completion is already attached; attaching null leaves the
     * slot open.
     */
    public Completion decorate(@Nullable final Completion decorated) {
        Assert.assertNull("只允许对Completion进行一次装饰", this.decorated);

        this.decorated = decorated;
        return this;
    }

    public Completion beforeSuccess(@NonNull Runnable runnable) {
        preSuccess.add(runnable);
        return this;
    }

    public Completion onSuccess(@NonNull OnSuccess handler) {
        successHandler = handler;
        return this;

    }

    public Completion afterSuccess(@NonNull Runnable runnable) {
        postSuccess.add(0, runnable);
        return this;
    }

    public Completion beforeFailure(@NonNull Runnable runnable) {
        preFailure.add(runnable);
        return this;
    }

    public Completion onFailure(@NonNull OnFailed handler) {
        failureHandler = handler;
        return this;
    }

    public Completion afterFailure(@NonNull Runnable runnable) {
        postFailure.add(0, runnable);
        return this;
    }

    /*---- support ----*/

    void dispatchSuccess() {
        Log.i(TAG, Trace.once().method("dispatchSuccess").info("dispatchQueue", dispatchQueue));
        dispatchQueue.async(() -> {
            dispatchActions(preSuccess);
            if (successHandler != null) {
                Log.i(TAG, Trace.once().method("dispatchSuccess").msg("dispatchSuccess"));
                successHandler.onSuccess();
            } else {
                Log.i(TAG, Trace.once().method("dispatchSuccess").msg("dispatchSuccess, successHandler == null"));
            }
            // Forwarding happens after this handler but before the post-hooks; CompletionUtils
            // skips a null decorated completion.
            CompletionUtils.dispatchSuccess(decorated);
            dispatchActions(postSuccess);
        });
    }

    void dispatchFailure(@NonNull final com.syroren.im.Error error) {
        Log.i(TAG, Trace.once().method("dispatchFailure").info("dispatchQueue", dispatchQueue));
        dispatchQueue.async(() -> {
            dispatchActions(preFailure);
            if (failureHandler != null) {
                Log.i(TAG, Trace.once().method("dispatchFailure").msg("dispatchFailure"));
                failureHandler.onFailed(error);
            } else {
                Log.i(TAG, Trace.once().method("dispatchFailure").msg("dispatchFailure, failureHandler == null"));
            }
            CompletionUtils.dispatchFailure(decorated, error);
            dispatchActions(postFailure);
        });
    }

    /**
     * Runs the actions on the dispatch queue's thread, in list order; an exception from one action
     * stops the remaining actions and the steps after them.
     */
    private static void dispatchActions(@NonNull List<Runnable> actions) {
        for (Runnable r : actions) {
            r.run();
        }
    }
}
