package com.syroren.im._internals.utility;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * Runs tasks in order on one looper thread: the Android main looper (main) or a thread of its
 * own (WorkerHandler).
 */
public class DispatchQueue {
    public static final DispatchQueue main = new DispatchQueue(new Handler(Looper.getMainLooper()));
    public static final DispatchQueue logDirect = new DispatchQueue(new WorkerHandler("hmr_log"));

    /**
     * A started HandlerThread with a Handler on its looper.
     */
    public static class WorkerHandler {
        private final Handler handler;

        public WorkerHandler(String threadName) {
            HandlerThread thread = new HandlerThread(threadName);
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }

    private final Handler handler;

    public DispatchQueue(WorkerHandler workerHandler) {
        this(workerHandler.handler);
    }

    private DispatchQueue(Handler handler) {
        this.handler = handler;
    }

    public void async(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Runs inline when already on this queue's thread (so a task may call sync on its own queue);
     * otherwise posts and blocks until the runnable has run.
     */
    public void sync(final Runnable runnable) {
        if (Looper.myLooper() == handler.getLooper()) {
            runnable.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } finally {
                    done.countDown();
                }
            }
        });
        boolean interrupted = false;
        while (true) {
            try {
                done.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
