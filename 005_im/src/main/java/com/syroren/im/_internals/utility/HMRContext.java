package com.syroren.im._internals.utility;

import android.content.Context;

import com.syroren.im.Error;
import com.syroren.im.ErrorEnum;
import com.syroren.im._internals.bridge.helper.HummerEngine;
import com.syroren.im.model.RequestId;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide state of the SDK: the app (set by HMR.init), the open session (region and the
 * request id of the open that started it) and the work queue. Also reports return codes.
 */
public final class HMRContext {
    public static Long appId;
    public static WeakReference<Context> appContext;
    public static volatile String region;
    public static volatile RequestId contextId;
    public static final DispatchQueue work = new DispatchQueue(new DispatchQueue.WorkerHandler("hmr_work"));

    /**
     * Start times of the ids made by createRequestId, until report takes them out.
     */
    private static final Map<Long, Long> startTimes = new ConcurrentHashMap<>();

    private HMRContext() {
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public static Context getAppContext() {
        WeakReference<Context> ref = appContext;
        return ref == null ? null : ref.get();
    }

    public static RequestId createRequestId() {
        RequestId requestId = new RequestId(RequestIdBuilder.generateRequestId());
        startTimes.put(requestId.getId(), requestId.getCurrentTimeMillis());
        return requestId;
    }

    /**
     * True when the id is the one of the open that started the current session.
     */
    public static boolean isCurrentContext(RequestId requestId) {
        RequestId current = contextId;
        return current != null && current.equals(requestId);
    }

    public static void reportReturnCode(String function) {
        reportReturnCode(function, getCurrentTime());
    }

    public static void reportReturnCode(String function, long start) {
        reportReturnCode(function, start, ErrorEnum.OK.getCode());
    }

    public static void reportReturnCode(String function, long start, Error error) {
        reportReturnCode(function, start, error.code);
    }

    /**
     * Reports the time since start (ms) and the code.
     */
    public static void reportReturnCode(String function, long start, int code) {
        HummerEngine.getInstance().reportReturnCode(function, getCurrentTime() - start, code);
    }

    /**
     * For ids made by createRequestId: the start time is looked up by id (0 ms when unknown).
     */
    public static void report(String function, long requestId, int code) {
        Long start = startTimes.remove(requestId);
        reportReturnCode(function, start == null ? getCurrentTime() : start, code);
    }
}
