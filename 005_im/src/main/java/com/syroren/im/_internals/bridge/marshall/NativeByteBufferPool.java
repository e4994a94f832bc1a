package com.syroren.im._internals.bridge.marshall;

/**
 * Source of marshalling buffers. Buffers are plain heap arrays, so there is nothing to pool and
 * a single shared instance serves every caller.
 */
public class NativeByteBufferPool {
    private static final NativeByteBufferPool INSTANCE = new NativeByteBufferPool();

    public static NativeByteBufferPool get() {
        return INSTANCE;
    }
}
