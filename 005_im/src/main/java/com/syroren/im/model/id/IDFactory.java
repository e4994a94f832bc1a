package com.syroren.im.model.id;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Converts ids to and from their string form through the extensions the module loaders register.
 * Extensions are asked in registration order and the first non-null answer wins; a null argument
 * or no answer gives null.
 */
public final class IDFactory {

    public interface Extension {
        Identifiable makeId(String idString);

        String makeString(Identifiable id);

        IDType makeType(Identifiable id);
    }

    public static void registerExtension(Extension extension) {
        if (extension != null) extensions.add(extension);
    }

    public static Identifiable makeId(String idString) {
        if (idString == null) return null;
        for (Extension ext : extensions) {
            Identifiable id = ext.makeId(idString);
            if (id != null) return id;
        }
        return null;
    }

    public static String makeString(Identifiable id) {
        if (id == null) return null;
        for (Extension ext : extensions) {
            String string = ext.makeString(id);
            if (string != null) return string;
        }
        return null;
    }

    public static IDType makeType(Identifiable id) {
        if (id == null) return null;
        for (Extension ext : extensions) {
            IDType type = ext.makeType(id);
            if (type != null) return type;
        }
        return null;
    }

    private static final List<Extension> extensions = new CopyOnWriteArrayList<>();
}
