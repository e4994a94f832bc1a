/*
 * Loads classes from a fixed list of names, keeping those that match a prefix and a filter and are
 * concrete subtypes of a given class. Names that fail to load are logged and skipped, so the
 * result can be smaller than the list or empty.
 */
package com.syroren.im._internals.utility;

import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.Trace;

import java.util.HashSet;
import java.util.Set;

class ReflectionExt {

    /**
     * Only these names are candidates; nothing is scanned from the class path, so a new loader
     * must be listed here to be found.
     */
    private static String[] allClassNames = {
            "com.syroren.im._internals.SPCoreModuleLoader",
            "com.syroren.im.chatroom._internals.SPChatRoomModuleLoader",
            "com.syroren.im.channel._internals.SPChannelModuleLoader",
            "com.syroren.im._internals.SPChatStoreModuleLoader",
            "com.syroren.im.db._internals.SPDBModuleLoader",
    };

    private static final String TAG = "ReflectionExt";

    public interface Filter {
        boolean shouldAccept(String className);
    }

    static Set<Class<?>> loadClasses(String packagePrefix, Class<?> superClass, Filter filter) {
        Set<Class<?>> classes = new HashSet<>();
        for(String className : allClassNames) {
            if(!className.startsWith(packagePrefix)) {
                continue;
            }
            if(!filter.shouldAccept(className)) {
                continue;
            }
            try {
                Class<?> clazz = Class.forName(className);
                if (!clazz.isInterface() && superClass.isAssignableFrom(clazz)) {
                    classes.add(clazz);
                }
            } catch (Exception | LinkageError e) {
                Log.e(TAG, Trace.method("loadClasses").msg("error"));
            }
        }
        return classes;
    }
}
