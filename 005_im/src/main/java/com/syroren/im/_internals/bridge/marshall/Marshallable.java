package com.syroren.im._internals.bridge.marshall;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes the native wire format: little-endian; i32, i64, bool (1 byte); s16 = u16 byte
 * length + UTF-8; s32 and b32 = i32 byte length + bytes; map = i32 count, then key and value of
 * each entry (String as s16, Long as i64, Integer as i32). Null strings, byte arrays and maps are
 * written as length or count 0.
 */
public class Marshallable {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private ByteBuffer in;
    private MshBuffer out;

    /**
     * Pushes go to this buffer, set by HummerEvent.EventBase.HPmarshall before marshall runs.
     */
    protected void setBuffer(MshBuffer buffer) {
        out = buffer;
    }

    /**
     * Subclasses call this first, then pop their fields in wire order.
     */
    public void unmarshall(byte[] data) {
        in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Subclasses push their fields, then return super.marshall(): the bytes pushed so far.
     */
    public byte[] marshall() {
        return out.toBytes();
    }

    private ByteBuffer room(int size) {
        return out.ensure(size);
    }

    public int popInt() {
        return in.getInt();
    }

    public long popInt64() {
        return in.getLong();
    }

    public long popInt2Long() {
        return in.getInt() & 0xFFFFFFFFL;
    }

    public boolean popBool() {
        return in.get() != 0;
    }

    public String popString16UTF8() {
        return new String(popRaw(in.getShort() & 0xFFFF), UTF_8);
    }

    public String popString16() {
        return popString16UTF8();
    }

    public String popString32(String charset) {
        return new String(popRaw(in.getInt()), Charset.forName(charset));
    }

    public byte[] popBytes32() {
        return popRaw(in.getInt());
    }

    private byte[] popRaw(int length) {
        byte[] bytes = new byte[length];
        in.get(bytes);
        return bytes;
    }

    public <K, V> Map<K, V> popMap(Class<K> keyClass, Class<V> valueClass) {
        int count = in.getInt();
        Map<K, V> map = new HashMap<>();
        for (int i = 0; i < count; i++) {
            K key = keyClass.cast(pop(keyClass));
            map.put(key, valueClass.cast(pop(valueClass)));
        }
        return map;
    }

    private Object pop(Class<?> clazz) {
        if (clazz == String.class) return popString16UTF8();
        if (clazz == Long.class) return popInt64();
        if (clazz == Integer.class) return popInt();
        throw new IllegalArgumentException("unsupported map class: " + clazz);
    }

    public void pushInt(int value) {
        room(4).putInt(value);
    }

    public void pushInt64(long value) {
        room(8).putLong(value);
    }

    public void pushBool(boolean value) {
        room(1).put((byte) (value ? 1 : 0));
    }

    public void pushString16(String value) {
        byte[] bytes = value == null ? new byte[0] : value.getBytes(UTF_8);
        room(2 + bytes.length).putShort((short) bytes.length).put(bytes);
    }

    public void pushString32(String value, String charset) {
        pushBytes32(value == null ? null : value.getBytes(Charset.forName(charset)));
    }

    public void pushBytes32(byte[] value) {
        byte[] bytes = value == null ? new byte[0] : value;
        room(4 + bytes.length).putInt(bytes.length).put(bytes);
    }

    /**
     * Keys and values are written as s16; the value class names that type.
     */
    public void pushMap(Map<String, String> map, Class<String> valueClass) {
        if (map == null) {
            pushInt(0);
            return;
        }
        pushInt(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            pushString16(entry.getKey());
            pushString16(entry.getValue());
        }
    }
}
