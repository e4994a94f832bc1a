/*
 * Keeps a registry of codecs that convert model objects to and from an encoded value tagged by a
 * data type. register indexes each codec twice: by its data type for decoding, and by its model
 * class for encoding and type lookup. encode and getDataType find the codec by the model's exact
 * runtime class, while decode finds it by the data type. Every miss, and every Throwable a codec
 * throws, is logged and turned into a null return, so callers must check for null. Both indexes
 * are concurrent maps, so registration and lookups can run on different threads.
 */
package com.syroren.im._internals.shared;

import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.Trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CodecManager<DataType, DataValue, Model> {
    private static final String TAG = "CodecManager";

    public interface Codec<DataType, DataValue, Model> {
        DataType getDataType();
        Class<? extends Model> getModelClass();
        Model decode(DataValue from) throws Throwable;
        DataValue encode(Model model) throws Throwable;
    }

    /**
     * A later codec with the same data type or model class replaces the earlier entry in that map
     * only, so the two maps can then point to different codecs. A null key makes
     * ConcurrentHashMap.put throw NullPointerException.
     */
    public void register(Codec<DataType, DataValue, Model> codec) {
        DataType key = codec.getDataType();
        type2codec.put(key, codec);

        Class<? extends Model> clazz = codec.getModelClass();
        clazz2codec.put(clazz, codec);
    }

    /**
     * Lookup uses the exact class, so an instance of a subclass of a registered model class finds
     * no codec and yields null. A null model throws NullPointerException at getClass.
     */
    public DataType getDataType(Model model) {
        Class clazz = model.getClass();
        Codec<DataType, DataValue, Model> codec = clazz2codec.get(clazz);
        if (null == codec) {
            Log.e(TAG, Trace.method("getDataType")
                    .msg("codec is null")
                    .info("model", model)
                    .info("clazz", clazz)
                    .info("clazz2codec", clazz2codec)
            );
            return null;
        }
        // Whatever the codec's getDataType throws is caught and logged, and the method returns
        // null, the same result as a missing codec.
        try {
            return codec.getDataType();
        } catch (Throwable t) {
            Log.e(TAG, Trace.method("encode")
                    .msg("Exception")
                    .info("model", model)
                    .info("clazz", clazz)
                    .info("error", t.getMessage())
            );
            return null;
        }
    }

    /**
     * For example, if a codec is registered for class A and the model is an instance of subclass
     * B, the lookup misses, "codec is null" is logged and null is returned.
     */
    public DataValue encode(Model model) {
        Class clazz = model.getClass();
        Codec<DataType, DataValue, Model> codec = clazz2codec.get(clazz);
        if (null == codec) {
            Log.e(TAG, Trace.method("encode")
                    .msg("codec is null")
                    .info("model", model)
                    .info("clazz", clazz)
                    .info("clazz2codec", clazz2codec)
            );
            return null;
        }
        try {
            return codec.encode(model);
        } catch (Throwable t) {
            Log.e(TAG, Trace.method("encode")
                    .msg("Exception")
                    .info("model", model)
                    .info("clazz", clazz)
                    .info("error", t.getMessage())
            );
            return null;
        }
    }

    /**
     * A null return can mean no codec for the type, a thrown decode error, or a codec that
     * returned null itself. A null type makes ConcurrentHashMap.get throw NullPointerException.
     */
    public Model decode(DataType type, DataValue data) {
        Codec<DataType, DataValue, Model> codec = type2codec.get(type);
        if (null == codec) {
            Log.e(TAG, Trace.method("decode")
                    .msg("codec is null")
                    .info("type", type)
                    .info("data", data)
                    .info("type2codec", type2codec.toString())
            );
            return null;
        }
        try {
            return codec.decode(data);
        } catch (Throwable t) {
            Log.e(TAG, Trace.method("decode")
                    .msg("Exception")
                    .info("type", type)
                    .info("data", data)
                    .info("error", t.getMessage())
            );
            return null;
        }
    }

    /**
     * Lets callers test for a codec before decode, which avoids decode's error log for unknown
     * types.
     */
    public boolean isNotExistCodec(DataType type) {
        return type2codec.get(type) == null;
    }

    /**
     * Indexed by data type; read by decode and isNotExistCodec.
     */
    private final Map<DataType, Codec<DataType, DataValue, Model>> type2codec =
            new ConcurrentHashMap<>();

    /**
     * Indexed by concrete model class; read by encode and getDataType.
     */
    private final Map<Class<? extends Model>, Codec<DataType, DataValue, Model>> clazz2codec =
            new ConcurrentHashMap<>();
}
