/*
 * Keeps two lookup tables that are filled together by register: one keyed by data type, used by
 * decode, and one keyed by model class, used by encode and getDataType. The class lookup uses the
 * model's exact runtime class, so an instance of a subclass of a registered class finds no codec.
 * Every public conversion returns null when no codec matches or when the codec throws. Encode and
 * decode failures are logged as warnings. Both maps are concurrent, so registration and lookups
 * can run on different threads.
 */
package com.syroren.im.model.chat;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CodecManager<DataType, DataValue, Model> {

    private static final String TAG = "CodecManager";

    /**
     * A later codec with the same data type or model class replaces the earlier one in that table
     * only, so the two tables can end up pointing at different codecs.
     */
    public void register(Codec<DataType, DataValue, Model> codec) {
        DataType key = codec.getDataType();
        type2codec.put(key, codec);
        Class<? extends Model> clazz = codec.getModelClass();
        clazz2codec.put(clazz, codec);
    }

    /**
     * The model must not be null, because its runtime class is read first.
     */
    public DataType getDataType(Model model) {
        Class clazz = model.getClass();
        Codec<DataType, DataValue, Model> codec = clazz2codec.get(clazz);
        if (codec == null) return null;
        DataType dataType = null;
        // A throwing getDataType is swallowed without logging and yields null, the same result as
        // an unregistered class.
        try {
            dataType = codec.getDataType();
        } catch (Throwable ignore) {

        }
        return dataType;
    }

    public DataValue encode(Model model) {
        Class clazz = model.getClass();
        Codec<DataType, DataValue, Model> codec = clazz2codec.get(clazz);
        if (codec == null) return null;

        DataValue dataValue = null;
        try {
            dataValue = codec.encode(model);
        } catch (Throwable e) {
            Log.w(TAG, "encode failed for " + clazz.getName(), e);
        }
        return dataValue;
    }

    public Model decode(DataType type, DataValue data) {
        // The type must not be null, because ConcurrentHashMap rejects null keys on get.
        Codec<DataType, DataValue, Model> codec = type2codec.get(type);
        if (codec == null) return null;

        Model model = null;
        try {
            model = codec.decode(data);
        } catch (Throwable e) {
            Log.w(TAG, "decode failed for type " + type, e);
        }
        return model;
    }


    /**
     * Also throws on a null type, for the same reason as decode.
     */
    public boolean isNotExistCodec(DataType type) {
        return type2codec.get(type) == null;
    }

    private final Map<DataType, Codec<DataType, DataValue, Model>> type2codec = new ConcurrentHashMap<>();
    private final Map<Class<? extends Model>, Codec<DataType, DataValue, Model>> clazz2codec = new ConcurrentHashMap<>();

    public interface Codec<DataType, DataValue, Model> {

        DataType getDataType();

        Class<? extends Model> getModelClass();

        DataValue encode(Model content) throws Throwable;

        Model decode(DataValue data) throws Throwable;

    }

}
