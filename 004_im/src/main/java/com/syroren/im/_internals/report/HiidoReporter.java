/*
 * Sends usage statistics over HTTP in two ways. report builds a GET query from an action name, the
 * current time in seconds, an MD5 key computed from both, and URL-encoded fields, then requests it
 * from the statistic host. The other reporting methods hand their values to a shared MetricsWorker
 * instead. All of this work is posted to reportQueue, so the caller's thread does no network I/O.
 * setRegion writes the shared host fields and rebuilds the worker's two HTTP helpers; host has no
 * value until it runs, so it must be called before report.
 */
package com.syroren.im._internals.report;

import android.text.TextUtils;

import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.Trace;
import com.syroren.im._internals.report.statis.MetricsHttpEncryptUtil;
import com.syroren.im._internals.report.statis.MetricsWorker;
import com.syroren.im._internals.report.statis.StatisHttpEncryptUtil;
import com.syroren.im._internals.utility.DispatchQueue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class HiidoReporter {

    // ------------------------------
    // Public Enumerations
    // ------------------------------
    /**
     * 上报区域
     */
    public enum Region {
        /**
         * 中国大陆
         */
        China,
        /**
         * 海外
         */
        Overseas,
    }

    /**
     * 设定上报的区域
     *
     * @param region 中国大陆&海外
     */
    public static void setRegion(Region region) {
        // Region must not be null, because a switch on a null enum throws NullPointerException.
        // Both regions use the same metrics host and differ only in the statistic host; an unknown
        // value only logs and leaves both hosts unchanged.
        switch (region) {
            case China:
                host = "mlog.hiido.com";
                metricsHost = "klog.hiido.com";
                break;
            case Overseas:
                host = "hlog.hiido.com";
                metricsHost = "klog.hiido.com";
                break;
            default:
                Log.e("HiidoReporter", Trace.method("setRegion").info("hiido.Reporter | Unknown region: ", region));
                break;
        }

        // Gives the worker new HTTP helpers built from the hosts just chosen, so metrics sent
        // later go to the selected region.
        if(metricsWorker != null) {
            metricsWorker.setStatisHttpUtil(new MetricsHttpEncryptUtil(metricsHost, null), new StatisHttpEncryptUtil(host, null));
        }
    }

    // ------------------------------
    // Public Nested Types
    // ------------------------------
    /**
     * 上报业务字段
     */
    public static class Field {

        // ------------------------------
        // Public Static Methods
        // ------------------------------
        /**
         * 通过Integer生成Field
         *
         * @param intValue int类型字段
         * @return Field
         */
        public static Field from(Integer intValue) {
            // String.valueOf on a null Integer yields the text "null", so such a Field passes
            // isAcceptableField and is sent as "null"; from(Long) behaves the same way.
            return new Field(String.valueOf(intValue));
        }
        /**
         * 通过Long生成Field
         *
         * @param longValue long类型字段
         * @return Field
         */
        public static Field from(Long longValue) {
            return new Field(String.valueOf(longValue));
        }
        /**
         * 通过String生成Field
         *
         * @param stringValue String类型字段
         * @return Field
         */
        public static Field from(String stringValue) {
            // A null String is stored as a null value, and queryString later skips such a Field.
            return new Field(stringValue);
        }

        // ------------------------------
        // Public Methods
        // ------------------------------
        @Override
        public String toString() {
            return value;
        }

        // ------------------------------
        // Private Member Variables
        // ------------------------------
        private String value;

        // ------------------------------
        // Private Constructors
        // ------------------------------
        private Field(String value) {
            this.value = value;
        }
    }

    // ------------------------------
    // Public Static Methods
    // ------------------------------
    /**
     * 将多重字段整合为key-value对应的集合，构建上报用的字段Map
     *
     * @param intFields    第一类字段
     * @param longFields   第二类字段
     * @param stringFields 第三类字段
     * @return 上报字段
     */
    public static Map<String, Field> makeFields(Map<String, Integer> intFields, Map<String, Long> longFields, Map<String, String> stringFields) {
        // Maps are merged int, then long, then string, so on a duplicate key the later map wins.
        // For example, "n" in both intFields and stringFields ends up with the string value. A
        // null map throws NullPointerException.
        HashMap<String, Field> fields = new HashMap<>();

        // 生成多重字段并合并。
        for (Map.Entry<String, Integer> entry : intFields.entrySet()) {
            fields.put(entry.getKey(), Field.from(entry.getValue()));
        }
        for (Map.Entry<String, Long> entry : longFields.entrySet()) {
            fields.put(entry.getKey(), Field.from(entry.getValue()));
        }
        for (Map.Entry<String, String> entry : stringFields.entrySet()) {
            fields.put(entry.getKey(), Field.from(entry.getValue()));
        }

        return fields;
    }

    public static void init(String appKey, String version, String from) {
        // Only forwards the values to the worker; it does not touch the host fields, so it does
        // not replace setRegion.
        if(metricsWorker != null) metricsWorker.init(appKey, version, from);
    }

    /**
     * 统计上报
     *
     * @param act    act，上报模板
     * @param fields 字段集合
     */
    public static void report(final String act, final Map<String, Field> fields) {
        // Logs synchronously on the caller's thread, while everything after this is deferred to
        // reportQueue.
        Log.i(TAG, "report | " + fields);

        // 在上报队列中执行上报逻辑
        reportQueue.async(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;

                try {
                    // 检查拼接URL
                    String query = queryString(act, fields);
                    // queryString returns null only when actionKey could not compute a key; in
                    // that case nothing is sent.
                    if (null == query) {
                        return;
                    }

                    // 通过GET请求上报
                    URL url = new URL(String.format(Locale.US, "https://%s/c.gif?%s", host, query));
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    // Reads time out after 6 seconds and connects after 10; a timeout lands in the
                    // catch below and is only logged.
                    conn.setReadTimeout(6000);
                    conn.setConnectTimeout(10000);

                    int responseCode = conn.getResponseCode();
                    // Any status other than 200 counts as a failure; the error body is read only
                    // to make the log line more useful.
                    if (responseCode != 200) {
                        InputStream in = conn.getErrorStream();
                        String failure = getStringFromInputStream(in);
                        Log.w(TAG, "report | Failed: [" + responseCode + "] " + failure);
                    }

                } catch (Exception e) {
                    Log.e(TAG, "report | Exception: " + e.getLocalizedMessage());
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }

    public static void reportAct(final String act, final Map<String, Integer> intFields, final Map<String, Long> longFields, final Map<String, String> stringFields) {
        reportQueue.async(new Runnable() {
            @Override
            public void run() {
                try {
                    // Goes through the worker and its own hosts, not through queryString; any
                    // Throwable, including a failure inside the worker, is logged here.
                    metricsWorker.reportHiidoTemporary(act, intFields, longFields, stringFields);
                } catch (Throwable e) {
                    Log.e(TAG, String.format(Locale.US, "reportStatisticContentTemporary error:%s", e.getLocalizedMessage()));
                }
            }
        });
    }

    public static void reportReturnCode(final int scode, final String uri, final long timeConsumption, final String code) {
        reportQueue.async(new Runnable() {
            @Override
            public void run() {
                try {
                    metricsWorker.reportReturnCode(scode, uri, timeConsumption, code);
                } catch (Throwable e) {
                    Log.e(TAG, String.format(Locale.US, "reportReturnCode error:%s", e.getLocalizedMessage()));
                }
            }
        });
    }

    /**
     * Follows the same queue-and-log pattern as reportReturnCode but calls the worker's temporary
     * variant.
     */
    private static void reportReturnCodeTemporary(final int scode, final String uri, final long timeConsumption, final String code) {
        reportQueue.async(new Runnable() {
            @Override
            public void run() {
                try {
                    metricsWorker.reportReturnCodeTemporary(scode, uri, timeConsumption, code);
                } catch (Throwable e) {
                    Log.e(TAG, String.format(Locale.US, "reportReturnCodeTemporary error:%s", e.getLocalizedMessage()));
                }
            }
        });
    }

    private static void reportCount(final int scode, final String uri, final String countName, final long count) {
        reportQueue.async(new Runnable() {
            @Override
            public void run() {
                try {
                    metricsWorker.reportCount(scode, uri, countName, count);
                } catch (Throwable e) {
                    Log.e(TAG, String.format(Locale.US, "report count error:%s", e.getLocalizedMessage()));
                }
            }
        });
    }

    /**
     * Unlike the four-argument overload, this one also passes a times count on to the worker.
     */
    private static void reportCount(final int scode, final String uri, final String countName, final long count, final int times){
        reportQueue.async(new Runnable() {
            @Override
            public void run() {
                try {
                    metricsWorker.reportCount(scode, uri, countName, count, times);
                } catch (Throwable e) {
                    Log.e(TAG, String.format(Locale.US, "reportCount error:%s", e.getLocalizedMessage()));
                }
            }
        });
    }

    // ------------------------------
    // Private Static Methods
    // ------------------------------
    // 是否是支持的字段
    private static boolean isAcceptableField(Field field) {
        // toString returns the stored value, so this rejects both a missing Field and one built
        // from a null String.
        return field != null && field.toString() != null;
    }

    private static String queryString(String act, Map<String, Field> fields) throws InvalidParameterException {
        // 构建act&time&key
        long ts = System.currentTimeMillis() / 1000L;
        String key = actionKey(act, ts);
        if(null == key) {
            return null;
        }

        // 构建字串
        List<String> components = new ArrayList<>();
        // act and key go in without URL encoding, and so do the field names; only field values are
        // encoded below.
        components.add(String.format(Locale.US, "act=%s", act));
        components.add(String.format(Locale.US, "time=%d", ts));
        components.add(String.format(Locale.US, "key=%s", key));

        // 业务字段可能不存在，友好地进行过滤
        for (Map.Entry<String, Field> entry : fields.entrySet()) {
            Field field = entry.getValue();
            // A null Field, or a Field built from a null String, is skipped.
            if (!isAcceptableField(field)) {
                Log.w(TAG, Trace.method("queryString").msg("Null Field: %s", entry.getKey()));
                continue;
            }

            try {
                // 进行utf-8编码
                String encodedValue = URLEncoder.encode(entry.getValue().toString(), "utf-8");
                components.add(String.format(Locale.US, "%s=%s", entry.getKey(), encodedValue));
            } catch (UnsupportedEncodingException e) {
                Log.w(TAG, Trace.method("queryString").msg("Invalid Field: %s = %s", entry.getKey(), field));
            }
        }

        // 合并结果
        return TextUtils.join("&", components);
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, then closes the input;
     * os.toString decodes with the platform default charset.
     */
    private static String getStringFromInputStream(InputStream is) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        int len;
        byte[] buffer = new byte[1024];
        while ((len = is.read(buffer)) != -1) {
            os.write(buffer, 0, len);
        }

        is.close();
        String state = os.toString();
        os.close();

        return state;
    }

    public static String actionKey(String act, long ts){
        // An empty act is only logged; hashing still continues, so a key is returned for it.
        if ( TextUtils.isEmpty(act)) {
            Log.e("HiidoReporter", Trace.method("actionKey").info("act", act));
        }
        // The hash input is act, then ts in decimal, then a fixed suffix; for example, act "a" and
        // ts 1234 give "a1234" followed by that suffix. getBytes uses the platform default
        // charset.
        String content = act + String.valueOf(ts) + "<HIIDO_ACT_SALT>";
        String result = null;
        byte[] digest;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            digest = md.digest(content.getBytes());

            StringBuilder toHex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xFF turns the signed byte into 0–255. For example, byte -1 becomes
                // "ff" and byte 10 becomes "a", which is padded to "0a". The 16 MD5 bytes
                // therefore always give 32 hex characters.
                String temp = Integer.toHexString(b & 0xFF);
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }
                toHex.append(temp);
            }
            result = toHex.toString();
            result = result.toLowerCase();
        } catch (NoSuchAlgorithmException e) {
            // If MD5 is unavailable, result stays null, and queryString then makes report send
            // nothing.
            e.printStackTrace();
        }
        return result;
    }

    // ------------------------------
    // Static Member Variables
    // ------------------------------
    public static String TAG = "Reporter";
    /**
     * Written only by setRegion; report reads it on the queue thread when it builds the URL.
     */
    private static String host;
    private static String metricsHost;
    /**
     * One queue named "hmr_report" receives every reporting task from this class.
     */
    public static final DispatchQueue reportQueue = new DispatchQueue(new DispatchQueue.WorkerHandler("hmr_report"));
    /**
     * Created when the class loads, so setRegion, init and the report methods can call it before
     * anything else sets it up.
     */
    private static MetricsWorker metricsWorker = new MetricsWorker();
}
