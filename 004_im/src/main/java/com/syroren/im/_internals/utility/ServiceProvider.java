/*
 * Keeps a process-wide registry from classes to service objects. It is filled by register or, on
 * the first get that finds it empty, by a one-time package scan that instantiates each module
 * loader, calls initModule, registers its services and calls initService on each. All public
 * methods are synchronized on the class.
 */
package com.syroren.im._internals.utility;

import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.Trace;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ServiceProvider {
    private static final String TAG = "ServiceProvider";

    public interface Service {
        void initService();
    }

    public interface ModuleLoader {
        void initModule();
        void deInitModule();
        Map<Class, Service> getServices();
    }

    /**
     * Set after the first load attempt even when it failed, so the scan runs at most once.
     */
    private static boolean isLoaded = false;
    private static final Set<ModuleLoader> loaders = new HashSet<>();

    private static final HashMap<Class, Service> services = new HashMap<>();


    public static synchronized void register(Class<?> interfaceClass, Service service) {
        services.put(interfaceClass, service);
    }

    public static synchronized <Interface> Interface get(Class<Interface> serviceClass) {
        if (serviceClass == null) {
            Log.e(TAG, Trace.method("get").info("Exception", "null"));
            return null;
        }

        if (services.isEmpty()) {
            // Only an empty registry triggers loading; if anything was already added through
            // register, the scan is skipped.
            loadServicesIfNeeded("com.syroren.im");
        }

        // 检查是否有关联类
        for (Map.Entry<Class, Service> impl : services.entrySet()) {
            // A key matches if it is the requested class or a subtype of it. With several matches,
            // HashMap iteration order picks one.
            if (serviceClass.isAssignableFrom(impl.getKey())) {
                return (Interface) impl.getValue();
            }
        }

        // 直接按接口类查找
        Service service = services.get(serviceClass);
        if(service == null){
            Log.e(TAG, Trace.method("get").info("Service Not Found:", serviceClass.getName()));
        }
        return (Interface) service;
    }

    public static synchronized void loadServicesIfNeeded(String packageName){
        if (isLoaded) {
            return;
        }
        Set<Class<?>> loaderClasses =
                ReflectionExt.loadClasses(packageName, Object.class, new ReflectionExt.Filter() {
                    @Override
                    public boolean shouldAccept(String className) {
                        String simpleName = className.substring(className.lastIndexOf(".") + 1);
                        // For example, "com.syroren.im.chat.SPChatModuleLoader" yields the simple
                        // name "SPChatModuleLoader" and is accepted.
                        return simpleName.startsWith("SP") && simpleName.endsWith("ModuleLoader");
                    }
                });
        // An exception stops the remaining loaders, but those already processed stay registered.
        try {
            registerServicesByModuleLoaders(loaderClasses);
        } catch (Exception e) {
            Log.e(TAG, Trace.method("loadServicesIfNeeded").msg("Fail loading services"+e.getLocalizedMessage()));
        }
        isLoaded = true;
    }
    private static void registerServicesByModuleLoaders(Set<Class<?>> loaderClasses) throws InstantiationException, IllegalAccessException {

        for (Class<?> loaderClazz : loaderClasses) {
            // Needs an accessible no-arg constructor; a class that is not a ModuleLoader fails the
            // cast and aborts the loop.
            ModuleLoader loader = (ModuleLoader) loaderClazz.newInstance();
            loader.initModule();

            loaders.add(loader);
            Map<Class, Service> services = loader.getServices();
            for (Map.Entry<Class, Service> entry : services.entrySet()) {
                ServiceProvider.register(entry.getKey(), entry.getValue());
                // initService runs just after its own registration, so it can already get services
                // registered before it.
                entry.getValue().initService();
            }
        }
    }

}
