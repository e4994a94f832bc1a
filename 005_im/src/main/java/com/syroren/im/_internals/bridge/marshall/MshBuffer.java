package com.syroren.im._internals.bridge.marshall;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Little-endian write buffer that doubles its capacity whenever a push needs more room.
 */
public class MshBuffer {
    private ByteBuffer buffer;

    public MshBuffer(int capacity, NativeByteBufferPool pool) {
        buffer = ByteBuffer.allocate(Math.max(capacity, 16)).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Returns the buffer with room for at least size more bytes.
     */
    ByteBuffer ensure(int size) {
        if (buffer.remaining() < size) {
            int capacity = buffer.capacity();
            while (capacity - buffer.position() < size) {
                capacity *= 2;
            }
            ByteBuffer bigger = ByteBuffer.allocate(capacity).order(ByteOrder.LITTLE_ENDIAN);
            buffer.flip();
            bigger.put(buffer);
            buffer = bigger;
        }
        return buffer;
    }

    /**
     * Copy of the bytes written so far.
     */
    byte[] toBytes() {
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    /**
     * Nothing is pooled, so there is nothing to give back.
     */
    public void freeBuffer() {
    }
}
