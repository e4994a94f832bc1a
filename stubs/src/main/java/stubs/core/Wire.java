package stubs.core;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in side of the wire format that the SDK's Marshallable writes and reads: little-endian,
 * i32/i64, one-byte bools, s16 (u16 length + UTF-8), s32 and b32 (i32 length + bytes), maps as an
 * i32 count of key/value pairs. A Wire either reads a payload or collects one to send.
 */
public class Wire {
    private final ByteBuffer in;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public Wire(byte[] payload) {
        in = ByteBuffer.wrap(payload == null ? new byte[0] : payload).order(ByteOrder.LITTLE_ENDIAN);
    }

    public Wire() {
        this(null);
    }

    public int i32() {
        return in.getInt();
    }

    public long i64() {
        return in.getLong();
    }

    public long u32() {
        return in.getInt() & 0xFFFFFFFFL;
    }

    public boolean bool() {
        return in.get() != 0;
    }

    public String s16() {
        byte[] b = new byte[in.getShort() & 0xFFFF];
        in.get(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    public byte[] b32() {
        byte[] b = new byte[in.getInt()];
        in.get(b);
        return b;
    }

    public String s32() {
        return new String(b32(), StandardCharsets.UTF_8);
    }

    public Map<String, String> map() {
        Map<String, String> map = new LinkedHashMap<>();
        for (int n = i32(); n > 0; n--) {
            map.put(s16(), s16());
        }
        return map;
    }

    public Wire i32(int v) {
        return put(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array());
    }

    public Wire i64(long v) {
        return put(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v).array());
    }

    public Wire bool(boolean v) {
        out.write(v ? 1 : 0);
        return this;
    }

    public Wire s16(String v) {
        byte[] b = v == null ? new byte[0] : v.getBytes(StandardCharsets.UTF_8);
        out.write(b.length & 0xFF);
        out.write((b.length >> 8) & 0xFF);
        return put(b);
    }

    public Wire b32(byte[] v) {
        byte[] b = v == null ? new byte[0] : v;
        return i32(b.length).put(b);
    }

    public Wire s32(String v) {
        return b32(v == null ? null : v.getBytes(StandardCharsets.UTF_8));
    }

    public Wire map(Map<String, String> map) {
        i32(map == null ? 0 : map.size());
        if (map != null) {
            for (Map.Entry<String, String> e : map.entrySet()) {
                s16(e.getKey()).s16(e.getValue());
            }
        }
        return this;
    }

    /** Header of every reply: request id, code, description. */
    public Wire head(long requestId, int code, String desc) {
        return i64(requestId).i32(code).s16(desc);
    }

    private Wire put(byte[] b) {
        out.write(b, 0, b.length);
        return this;
    }

    public byte[] bytes() {
        return out.toByteArray();
    }
}
