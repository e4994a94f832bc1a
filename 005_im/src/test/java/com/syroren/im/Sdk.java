package com.syroren.im;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the SDK is initialised once per JVM, as in an app, and every wait idles the main
 * looper, where the SDK delivers its callbacks.
 */
public final class Sdk {
    public static final long APP_ID = 1001;
    private static Application app;

    private Sdk() {
    }

    public static void init() {
        if (app == null) {
            app = RuntimeEnvironment.getApplication();
            HMR.init(app, APP_ID);
        }
    }

    /** Waits until the latch opens, running the main looper's tasks meanwhile. */
    public static void await(CountDownLatch latch) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!latch.await(5, TimeUnit.MILLISECONDS)) {
                shadowOf(Looper.getMainLooper()).idle();
                assertTrue("timed out", System.currentTimeMillis() < end);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the condition holds, running the main looper's tasks meanwhile. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
            LockSupport.parkNanos(2_000_000);
        }
    }

    /** What a completion got: null on success, else the error. */
    public static final class Result implements HMR.Completion {
        public final CountDownLatch done = new CountDownLatch(1);
        public final AtomicReference<Error> error = new AtomicReference<>();

        @Override
        public void onSuccess() {
            done.countDown();
        }

        @Override
        public void onFailed(Error err) {
            error.set(err);
            done.countDown();
        }

        /** Waits for the result and returns the error, or null on success. */
        public Error get() {
            await(done);
            return error.get();
        }
    }

    /** What a completion with an argument got. */
    public static final class Value<T> implements HMR.CompletionArg<T> {
        public final CountDownLatch done = new CountDownLatch(1);
        public final AtomicReference<T> value = new AtomicReference<>();
        public final AtomicReference<Error> error = new AtomicReference<>();

        @Override
        public void onSuccess(T arg) {
            value.set(arg);
            done.countDown();
        }

        @Override
        public void onFailed(Error err) {
            error.set(err);
            done.countDown();
        }

        /** Waits for the result and returns the value; fails the test on an error. */
        public T get() {
            await(done);
            if (error.get() != null) {
                throw new AssertionError("failed: " + error.get());
            }
            return value.get();
        }

        /** Waits for the result and returns the error. */
        public Error error() {
            await(done);
            return error.get();
        }
    }

    public static void open(long uid) {
        init();
        Result result = new Result();
        HMR.open(uid, "cn", "token-" + uid, result);
        Error error = result.get();
        if (error != null) {
            throw new AssertionError("open failed: " + error);
        }
    }

    public static void close() {
        Result result = new Result();
        HMR.close(result);
        result.get();
    }
}
