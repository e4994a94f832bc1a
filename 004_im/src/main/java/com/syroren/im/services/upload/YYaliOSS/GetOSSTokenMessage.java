/*
 * Runs one GetOssToken RPC and hands its result to a waiting thread. The constructor records the
 * region and creates a one-shot latch, and buildHummerRequest turns that region into the bucket
 * prefix. Whichever of handleHummerSuccess or handleHummerError runs opens the latch.
 * waitUntilFinish blocks until then. Afterwards getCachedToken holds the OSS federation
 * credentials, or null after an error or an interrupted wait.
 */
package com.syroren.im.services.upload.YYaliOSS;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.syroren.im._internals.IMRPC;
import com.syroren.im._internals.log.Log;
import com.syroren.im.shared.StringChain;

import java.util.concurrent.CountDownLatch;

public
final class GetOSSTokenMessage extends IMRPC<GetOssTokenRequest, GetOssTokenRequest.Builder, GetOssTokenResponse> {

    /**
     * Written before latch.countDown and read after latch.await; the latch orders the write before
     * the read, so the field needs no volatile.
     */
    private OSSFederationToken token = null;

    private final String region;
    /**
     * Count of 1: the first handler to run releases every waiter, and any later countDown call has
     * no effect.
     */
    private final CountDownLatch latch;

    GetOSSTokenMessage(String region) {
        latch = new CountDownLatch(1);
        this.region = region;
    }

    @Override
    public String getHummerFunction() {
        return "GetOssToken";
    }

    @Override
    public void buildHummerRequest(@NonNull GetOssTokenRequest.Builder builder) {

        // For a region "x" the request carries the bucket prefix "cim-x".
        builder.setBucketPrefix("cim-" + region);
    }

    @Override
    public String describeHummerRequest(GetOssTokenRequest req) {
        return "region: " + region;
    }

    @Override
    public void handleHummerSuccess(@NonNull GetOssTokenResponse resp) {
        // The token is assigned before countDown so that a thread woken from waitUntilFinish sees
        // it.
        token = new OSSFederationToken(
                resp.getAk(),
                resp.getSk(),
                resp.getToken(),
                resp.getExpiration()
        );
        latch.countDown();
    }

    @Override
    public void handleHummerError(@Nullable GetOssTokenResponse resp, @NonNull com.syroren.im.Error error) {
        // Counting down on error as well keeps waitUntilFinish from blocking forever; token stays
        // null in this case.
        latch.countDown();
    }

    @Override
    public String describeHummerResponse(@NonNull GetOssTokenResponse resp) {
        // Secret key and security token are masked so they never reach the logs
        return new StringChain()
                .acceptNullElements()
                .add("ak", resp.getAk())
                .add("sk", "***")
                .add("token", "***")
                .add("expiration", resp.getExpiration())
                .toString();
    }

    OSSFederationToken getCachedToken() {
        return token;
    }

    void waitUntilFinish() {
        try {
            latch.await();
        } catch (InterruptedException e) {

        	Log.e("GetOSSTokenMessage", "send getOssTokenRequest latch await excepted," +
					"exceptionDesc:" + e.getMessage());
            // Restores the interrupt flag that the exception cleared; the method then returns with
            // token possibly still null.
            Thread.currentThread().interrupt();
        }
    }
}
