/*
 * Sends "cim2" analytics events through HiidoReporter when message-queue anomalies occur. There
 * are two report paths. report(errCode, fields) drops codes missing from codeNames, throttles each
 * code by its entry in Frequencies, logs a warning, and sends a payload that includes device and
 * SDK details. report(fields) sends a smaller payload with no filtering or throttling. Both paths
 * add the current user's id when one exists.
 */
package com.syroren.im._internals.services.mq;

import android.os.Build;
import android.util.SparseIntArray;

import com.syroren.im.HMR;
import com.syroren.im._internals.HMRContext;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im._internals.shared.HiidoReporter;
import com.syroren.im.model.id.User;

import java.util.HashMap;
import java.util.Map;

public final class Statistics {

  /**
   * Event name shared by both report paths.
   */
  private static final String act = "cim2";

  /**
   * Only codes 5 to 7 are named, so the first report method silently ignores codes 1 to 4 and 999.
   */
  private static Map<Integer, String> codeNames = new HashMap<Integer, String>(){{
    put(Codes.ExceptionalDispatch, "ExceptionalDispatch");
    put(Codes.NotResetIsDraining, "NotResetIsDraining");
    put(Codes.ImpossibleScene, "ImpossibleScene");
  }};

  /**
   * Long fields are boxed, so any value the caller never set is sent as null; mLogId has no setter
   * and is written directly.
   */
  public static class Fields {
    public int errCode;
    public Long localSeqId;
    public Long maxSeqId;
    public Long remoteSeqId;
    public String errInfo;
    public Long mLogId;
    public Fields(int code) {
      this.errCode = code;
    }
    public Fields() {
    }
    public void setLocalSeqId(Long localSeqId) {
      this.localSeqId = localSeqId;
    }

    public void setRemoteSeqId(Long remoteSeqId) {
      this.remoteSeqId = remoteSeqId;
    }

    public void setMaxSeqId(Long maxSeqId) {
      this.maxSeqId = maxSeqId;
    }

    public void setErrInfo(String errInfo) {
      this.errInfo = errInfo;
    }
  }

  public static void report(int errCode, Fields fields) {
    final String codeName = codeNames.get(errCode);
    if (codeName == null) { return; }
    
    // reduce frequency
    boolean shouldReport = true;
    // A missing key reads as 0, which means no throttling and every call is reported. Example with
    // frequency 3: calls one and two raise the count to 1 and 2 and are skipped, call three
    // reaches 3, is reported and resets the count to 0.
    final int frequency = Frequencies.get(errCode, 0);
    if (frequency > 0) {
      shouldReport = false;
      int count = RequestedCounts.get(errCode, 0) + 1;
      if (count >= frequency) {
        shouldReport = true;
        count = 0;
      }
      RequestedCounts.put(errCode, count);
    }
    if (!shouldReport) {return;}
    
    // The warning is logged only for calls that pass the throttle, so it shows the same sample
    // that is uploaded.
    Log.w("MessageService", Trace.once().method("reportException")
            .info("type", codeName)
            .info("fields", "errCode=" + fields.errCode + ", localSeqId=" + fields.localSeqId
                    + ", maxSeqId=" + fields.maxSeqId + ", remoteSeqId=" + fields.remoteSeqId
                    + ", errInfo=" + fields.errInfo + ", logId=" + fields.mLogId));

    final Map<String, HiidoReporter.Field> params = new HashMap<String, HiidoReporter.Field>() {{
      put("errCode", HiidoReporter.Field.from(errCode));
      put("errType", HiidoReporter.Field.from(codeName));
      put("appId", HiidoReporter.Field.from(HMRContext.getAppId()));
      put("sys", HiidoReporter.Field.from(2L));
      put("operateSystem", HiidoReporter.Field.from(Build.VERSION.RELEASE));
      put("phoneModel", HiidoReporter.Field.from(getDeviceName()));
      put("sdkver", HiidoReporter.Field.from(HMR.getVersion()));
      put("logId", HiidoReporter.Field.from(fields.mLogId));
      put("localSeqId", HiidoReporter.Field.from(fields.localSeqId));
      put("maxSeqId", HiidoReporter.Field.from(fields.maxSeqId));
      put("remoteSeqId", HiidoReporter.Field.from(fields.remoteSeqId));
      put("errInfo", HiidoReporter.Field.from(fields.errInfo));
    }};
    
    // uid is added only when a current user exists, otherwise the key is absent.
    User me = HMR.getMe();
    if (me != null) {
      params.put("uid", HiidoReporter.Field.from(me.getId()));
    }
    HiidoReporter.report(act, params);
  }

  /**
   * Not filtered or throttled. errType is set only for 999 or codes 1 to 4, and any other code is
   * sent without it.
   */
  public static void report(Fields fields) {
    final Map<String, HiidoReporter.Field> params = new HashMap<String, HiidoReporter.Field>() {{
      put("appId", HiidoReporter.Field.from(HMRContext.appId));
      put("sys", HiidoReporter.Field.from(2L));
    }};

    User me = HMR.getMe();
    if (me != null) {
      params.put("uid", HiidoReporter.Field.from(me.getId()));
    }
    params.put("localSeqId", HiidoReporter.Field.from(fields.localSeqId));
    params.put("maxSeqId", HiidoReporter.Field.from(fields.maxSeqId));
    params.put("remoteSeqId", HiidoReporter.Field.from(fields.remoteSeqId));
    params.put("errCode", HiidoReporter.Field.from(fields.errCode));
    params.put("errInfo", HiidoReporter.Field.from(fields.errInfo));
    if (fields.errCode == Codes.UndefinedError) {
      params.put("errType", HiidoReporter.Field.from("UndefinedError"));
    } else if (fields.errCode >= Codes.PullMsgNull && fields.errCode <= Codes.ParseMsgErr) {
      String[] types = {"PullMsgNull", "LocalMaxRemote", "ContinuePullErr", "ParseMsgErr"};
      // Codes 1 to 4 index the array at code minus 1, e.g. errCode 3 gives types[2],
      // "ContinuePullErr". The array must stay in step with Codes.
      params.put("errType", HiidoReporter.Field.from(types[fields.errCode - 1]));
    }

    HiidoReporter.report(act, params);
  }

  /**
   * Returns the consumer friendly device name
   */
  private static String getDeviceName() {
    final String manufacturer = Build.MANUFACTURER;
    final String model = Build.MODEL;
    // The match is case-sensitive. Example: manufacturer "abc" and model "abc x1" give "Abc X1".
    // Model "x1" gives "Abc x1", because the model is appended unchanged.
    if (model.startsWith(manufacturer)) {
      return capitalizedPhrase(model);
    } else {
      return capitalizedPhrase(manufacturer) + " " + model;
    }
  }

  /**
   * Uppercases the first letter after the start or after whitespace and leaves other letters as
   * they are. A leading non-letter does not use up the flag, so "1st" becomes "1St".
   */
  private static String capitalizedPhrase(final String str) {
    if (str == null) {return str;}
    if (str.length() == 0) {return str;}
    
    final StringBuilder sb = new StringBuilder();
    boolean capitalizeNext = true;
    for (char c : str.toCharArray()) {
      if ((capitalizeNext && Character.isLetter(c)) || Character.isWhitespace(c)) {
        c = Character.toUpperCase(c);
        capitalizeNext = Character.isWhitespace(c);
      }
      sb.append(c);
    }
    return sb.toString();
  }

  /**
   * Values 1 to 4 are the index range used by report(fields), and 5 to 7 are keys of codeNames.
   */
  @SuppressWarnings("WeakerAccess")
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

  // reduce frequency here
  public static SparseIntArray Frequencies = new SparseIntArray();
  /**
   * Per-code count of calls since the last throttled report, used together with Frequencies. The
   * two arrays are static and shared with no synchronisation.
   */
  private static SparseIntArray RequestedCounts = new SparseIntArray();
}
