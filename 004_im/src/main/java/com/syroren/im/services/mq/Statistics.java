/*
 * Sends message-queue error events to HiidoReporter under the act "cim2". report(int, Fields)
 * handles the named codes, can sample them through Frequencies and adds device and SDK details.
 * report(Fields) sends a smaller record whose errType comes from the code inside the fields. Both
 * add uid only when a current user exists.
 */
package com.syroren.im.services.mq;

import android.os.Build;
import android.util.SparseIntArray;

import com.syroren.im.HMR;
import com.syroren.im._internals.HMRContext;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im.id.User;
import com.syroren.im.shared.HiidoReporter;
import com.syroren.im.shared.HiidoReporter.Field;

import java.util.HashMap;
import java.util.Map;

public final class Statistics {

    public static final class Codes {
        public static final Integer PullMsgNull = 1;
        public static final Integer LocalMaxRemote = 2;
        public static final Integer ContinuePullErr = 3;
        public static final Integer ParseMsgErr = 4;
        public static final Integer ExceptionalDispatch = 5;
        public static final Integer NotResetIsDraining = 6;
        public static final Integer ImpossibleScene = 7;
        public static final Integer UndefinedError = 999;
    }

    /**
     * Only codes 5, 6 and 7 have names, and report(int, Fields) silently drops any other code.
     */
    private static Map<Integer, String> codeNames = new HashMap<Integer, String>() {{
        put(Codes.ExceptionalDispatch, "ExceptionalDispatch");
        put(Codes.NotResetIsDraining, "NotResetIsDraining");
        put(Codes.ImpossibleScene, "ImpossibleScene");
    }};

    private static final String act = "cim2";

    /**
     * Per-code sampling rate: a value n above 0 sends one report per n calls, and 0 or an absent
     * entry sends every call.
     */
    public static SparseIntArray Frequencies = new SparseIntArray();
    /**
     * Calls skipped so far since the last sent report, per code.
     */
    private static SparseIntArray RequestedCounts = new SparseIntArray();

    /**
     * 统计上报
     */
    public static class Fields {

        /**
         * Sets the code that report(Fields) sends; the no-argument form leaves it at 0.
         */
        public Fields(final int errCode) {
            this.errCode = errCode;
        }

        public Fields() {
        }

        public void setLocalSeqId(final Long localSeqId) {
            this.localSeqId = localSeqId;
        }

        public void setRemoteSeqId(final Long remoteSeqId) {
            this.remoteSeqId = remoteSeqId;
        }

        public void setMaxSeqId(final Long maxSeqId) {
            this.maxSeqId = maxSeqId;
        }

        public void setErrInfo(final String errInfo) {
            this.errInfo = errInfo;
        }

        int errCode;
        Long mLogId;

        Long localSeqId;
        Long remoteSeqId;
        Long maxSeqId;
        String errInfo;
    }

    public static void report(final int errCode, final Fields fields) {
        final String codeName = codeNames.get(errCode);
        if (codeName == null) { return; }
        // Example with frequency 3: the first two calls store counts 1 and 2 and return, and the
        // third resets the count to 0 and reports.
        final int frequency = Frequencies.get(errCode, 0);
        if (frequency > 0) {
            int count = RequestedCounts.get(errCode, 0);
            if (++count < frequency) {
                RequestedCounts.put(errCode, count);
                return;
            }
            RequestedCounts.put(errCode, 0);
        }

        Log.w("MessageService", Trace.once().method("reportException")
                .info("type", codeName)
                .info("fields", "errCode=" + fields.errCode + ", localSeqId=" + fields.localSeqId
                        + ", maxSeqId=" + fields.maxSeqId + ", remoteSeqId=" + fields.remoteSeqId
                        + ", errInfo=" + fields.errInfo + ", logId=" + fields.mLogId)
        );
        final HashMap<String, Field> fields_ = new HashMap<String, Field>() {{
            put("errCode", Field.from(errCode));
            put("errType", Field.from(codeName));
            put("appId", Field.from(HMRContext.getAppId()));
            put("sys", Field.from(2L));
            put("operateSystem", Field.from(Build.VERSION.RELEASE));
            put("phoneModel", Field.from(getDeviceName()));
            put("sdkver", Field.from(HMR.getVersion()));
            put("logId", Field.from(fields.mLogId));
            put("localSeqId", Field.from(fields.localSeqId));
            put("maxSeqId", Field.from(fields.maxSeqId));
            put("remoteSeqId", Field.from(fields.remoteSeqId));
            put("errInfo", Field.from(fields.errInfo));
        }};
        final User me = HMR.getMe();
        // The uid field is added only when a user is signed in.
        if (me != null) {
            fields_.put("uid", Field.from(me.getId()));
        }
        HiidoReporter.report(act, fields_);
    }

    public static void report(final Fields fields) {
        final HashMap<String, Field> fields_ = new HashMap<String, Field>() {{
            put("appId", Field.from(HMRContext.appId));
            put("sys", Field.from(2L));
        }};
        final User me = HMR.getMe();
        if (me != null) {
            fields_.put("uid", Field.from(me.getId()));
        }
        fields_.put("localSeqId", Field.from(fields.localSeqId));
        fields_.put("maxSeqId", Field.from(fields.maxSeqId));
        fields_.put("remoteSeqId", Field.from(fields.remoteSeqId));
        fields_.put("errCode", Field.from(fields.errCode));
        fields_.put("errInfo", Field.from(fields.errInfo));
        // Code 999 maps to UndefinedError and codes 1 to 4 map to names by index. Any other code
        // is sent without errType.
        if (fields.errCode == Codes.UndefinedError) {
            fields_.put("errType", Field.from("UndefinedError"));
        } else if (fields.errCode >= Codes.PullMsgNull && fields.errCode <= Codes.ParseMsgErr) {
            // Example: errCode 3 reads index 2, which is "ContinuePullErr".
            fields_.put("errType", Field.from(new String[]{"PullMsgNull", "LocalMaxRemote", "ContinuePullErr", "ParseMsgErr"}[fields.errCode - 1]));
        }
        HiidoReporter.report(act, fields_);
    }

    private static String getDeviceName() {
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        // A model that already begins with the manufacturer is used alone. Otherwise the name is
        // the manufacturer plus the model, and only the manufacturer part is capitalized.
        if (model.startsWith(manufacturer)) {
            return capitalizedPhrase(model);
        } else {
            return capitalizedPhrase(manufacturer) + " " + model;
        }
    }

    private static String capitalizedPhrase(final String s) {
        if (s == null || s.length() == 0) {
            return s;
        }

        final StringBuilder phrase = new StringBuilder();
        boolean next = true;
        for (final char c : s.toCharArray()) {
            // Whitespace re-arms capitalization, and a letter after it is uppercased. For example,
            // "samsung galaxy" becomes "Samsung Galaxy", while "1abc" becomes "1Abc" because the
            // digit leaves next unchanged.
            boolean shouldCapitalize = (next && Character.isLetter(c)) || Character.isWhitespace(c);
            if (shouldCapitalize) {
                next = Character.isWhitespace(c);
            }
            phrase.append(shouldCapitalize ? Character.toUpperCase(c) : c);
        }
        return phrase.toString();
    }
}
