package com.syroren.im._internals.log;

import androidx.annotation.NonNull;

import com.syroren.im.HMR;
import com.syroren.im._internals.bridge.helper.HummerNative;

/**
 * The logger set by HummerEngine.init: Java log lines go to the core, which writes the log file
 * and the console. Nothing here may log through Log, or a line would loop back into log().
 */
public final class HummerLog implements Log.Logger {
    private static final HummerLog INSTANCE = new HummerLog();

    private volatile HMR.HMRLogCallback logCallback;

    private HummerLog() {
    }

    public static HummerLog instance() {
        return INSTANCE;
    }

    @Override
    public void log(int level, @NonNull String message) {
        HummerNative.logText(level, 0, "java", "", message);
    }

    public void enableConsoleLogger(boolean enable) {
        HummerNative.disableLogConsole(!enable);
    }

    public void setLogFilePath(String path) {
        HummerNative.setLogFilePath(path);
    }

    public void setLogLevel(int level) {
        HummerNative.setLogLevel(level);
    }

    public void uploadLog(String extra) {
        HummerNative.uploadLog(extra);
    }

    /**
     * A null callback tells the core to stop sending log lines.
     */
    public void setLogCallback(HMR.HMRLogCallback callback) {
        logCallback = callback;
        HummerNative.setLogCallback(callback != null);
    }

    /**
     * A log line from the core (notification 108), handed to the app's callback.
     */
    public void logCallback(int level, String text) {
        HMR.HMRLogCallback callback = logCallback;
        if (callback != null) {
            callback.onHmrLogWithLevel(HMR.HMRLogLevel.toLevel(level), text);
        }
    }
}
