/*
 * Generates 63-bit log ids from one static instance created when the class loads. Each id packs
 * seconds since the epoch in the top bits, a 4-bit terminal type, an 18-bit hash of a random UUID
 * drawn when the instance is built, and a 10-bit counter. makeId is synchronized, so concurrent
 * generate calls never share a counter value.
 */
package com.syroren.im._internals.utility;

import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.Trace;

import java.util.UUID;

public final class LogId{

    private long mBeginTime;
    private long mDeviceHashID;
    private long mCurrLoopCnt;

    private final static long MAX_10BIT_NUM = 1024L;
    private final static long MAX_18BIT_NUM = 262144L;

    public static long generate() {
        return instance.makeId();
    }

    private static final LogId instance = new LogId();

    private LogId() {
        // Seconds rather than milliseconds, so that the value fits the 31 bits kept in the id.
        mBeginTime = System.currentTimeMillis()/1000L;
        mDeviceHashID = 0L;
        mCurrLoopCnt = 0L;

        try {
            String devId = UUID.randomUUID().toString();
            byte[] bytes = devId.getBytes();
            mDeviceHashID = genHashNum(bytes);
        }catch(Throwable throwable) {
            Log.e("LogId", Trace.method("LogId").msg("Failed constructing IDGenerator").info("exception", throwable.getMessage()));
        }
    }

    private synchronized long makeId() {
        // Counter values 0 to 1022 are used; on reaching 1023 the counter restarts and the
        // timestamp is re-read, moving at least one second past the previous one.
        if (mCurrLoopCnt >= (MAX_10BIT_NUM - 1)) {
            long now = System.currentTimeMillis()/1000L;
            mBeginTime = (now > mBeginTime) ? now : mBeginTime + 1L;
            mCurrLoopCnt = 0L;
        }
        // Bits 32 to 62 hold the timestamp (the sign bit is cleared), 28 to 31 the terminal, 10 to
        // 27 the device hash and 0 to 9 the counter; e.g. time 1000, terminal 1, hash 5 and count
        // 7 give (1000<<32)|(1<<28)|(5<<10)|7.
        long resID = (mBeginTime << 32) & 0x7FFFFFFF00000000L;
        resID |= (Terminal.ANDROID << 28) & 0x00000000F0000000L;
        resID |= (mDeviceHashID << 10) & 0x000000000FFFFC00L;
        resID |= (mCurrLoopCnt) & 0x00000000000003FFL;
        mCurrLoopCnt += 1;
        return resID;
    }

    /**
     * Hashes the bytes djb2-style with XOR, then reduces the result modulo 262144 to suit the
     * 18-bit field; null input or a zero first byte gives 0.
     */
    private long genHashNum(byte[] mac) {
        if (mac == null || mac[0]==0) {
            return 0L;
        }
        long resHash = 5381L;
        int curr = 0;
        int end = mac.length;
        while (curr < end) {
            resHash *= 33L;
            resHash ^= mac[curr];
            ++curr;
            if (0 == curr) {
                break;
            }
        }
        resHash %= MAX_18BIT_NUM;
        return resHash;
    }

    private final class Terminal {

        final static int ANDROID = 1;

    }
}
