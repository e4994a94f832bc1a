/*
 * Gives the native core a device id and server addresses through the object passed to jniInit.
 * init must run first, because it opens the per-app preferences and fetches the HTTP DNS service
 * that later calls use. Lookups prefer Hummer.lbsServerIP, then the last asynchronous DNS result,
 * then a blocking lookup. Each resolve starts a fresh asynchronous request for the next call.
 */
package com.syroren.im._internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.syroren.im.Hummer;
import com.yy.gslbsdk.DnsResultInfo;
import com.yy.gslbsdk.HttpDnsService;

import java.util.UUID;

public class GSLBProxy {
    private String hdid;
    private SharedPreferences sharedPref;
    static GSLBProxy instance = new GSLBProxy();

    public static GSLBProxy getInstance() {
        return instance;
    }
    // get hdid
    public byte[] hdid(){
        // Loaded once and cached; a new id is a random UUID with its dashes removed, 32 hex
        // characters, and is saved so later runs reuse it.
        if (hdid == null) {
            hdid = sharedPref.getString("hdid", "");
            try {
                if (hdid.isEmpty()) {
                    String tmpUuid = UUID.randomUUID().toString();
                    hdid = tmpUuid.replace("-","");
                    storeHdId();
                }
            } catch (Throwable e) {
                return hdid.getBytes();
            }
        }

        return hdid.getBytes();
    }

    // dns resolve
    public String[] dnsResolve(byte[] host) {
        if (Hummer.lbsServerIP != null) {
            return new String[]{Hummer.lbsServerIP};
        }

        String[] ips = new String[0];

        // 得到异步的结果
        if(mDnsResult != null && mDnsResult.mIps != null && mDnsResult.mIps.length != 0) {
            // mDnsResult holds whichever host was last requested, so the first call after init may
            // get the result started for the default host in dnsAsync.
            ips = mDnsResult.mIps;
        } else {
            // 走同步方案
            DnsResultInfo info = mGSLB.getIpsByHost(new String(host), true);
            if(info != null && info.mIps != null) {
                ips = info.mIps;
            }
        }

        // 异步再请求一次
        mDnsResult = mGSLB.getIpsByHostAsync(new String(host));

        return ips;
    }

    // dns store load
    public String[] dnsStoreLoad() {
        if (Hummer.lbsServerIP != null) {
            return new String[]{Hummer.lbsServerIP};
        }
        String lbsips = sharedPref.getString("ipskey", "");
        if(lbsips != null && !lbsips.isEmpty()) {
            return lbsips.split("\\|");
        } else {
            return new String[0];
        }
    }

    // dns store flush
    public int dnsStoreFlush(String[] ips) {
        // Each address is followed by a bar, so {"a","b"} is stored as "a|b|"; split in
        // dnsStoreLoad drops the trailing empty piece and returns {"a","b"}.
        StringBuilder ipstr = new StringBuilder("");
        for (int i = 0; i < ips.length; i++) {
            ipstr.append(ips[i]);
            ipstr.append("|");
        }
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("ipskey", ipstr.toString());
        boolean ret = editor.commit();
        if (ret != true) {
            return -1;
        }
        return 0;
    }

    // store hd id
    private void storeHdId() {
        if (hdid == null || hdid.isEmpty()) {
            return;
        }
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("hdid", hdid);
        editor.commit();
    }

    public void init(Context appCtx, long appid) {
        // The preferences file name is the app id followed by hydra, for example 42hydra.
        sharedPref = appCtx.getSharedPreferences(String.valueOf(appid) + "hydra", Context.MODE_PRIVATE);

        mGSLB = HttpDnsService.getService();
        dnsAsync();
    }
    
    private void dnsAsync() {
        final String defaultHost = "lookup-node.example";
        // 异步请求一次
        mDnsResult = mGSLB.getIpsByHostAsync(new String(defaultHost));
    }

    private DnsResultInfo mDnsResult = null;
    private static HttpDnsService mGSLB = null;
}
