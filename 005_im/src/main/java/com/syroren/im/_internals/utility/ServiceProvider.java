/*
 * Keeps a static registry of services keyed by class, filled once by loading module loaders
 * through reflection, and runs the ordered start and stop of those services. A lookup through get
 * triggers loading when the map is empty. openServices sorts by serviceSort and opens services one
 * at a time, each success moving on to the next; on a failure it closes the services opened so far
 * in reverse before reporting the error. closeServices closes all of them in reverse sort order.
 * The services map, loaders set and isLoaded flag are shared static state, locked on the class in
 * register, get and loadServicesIfNeeded.
 */
package com.syroren.im._internals.utility;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.syroren.im.Error;
import com.syroren.im.ErrorEnum;
import com.syroren.im.HMR;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.Trace;
import com.syroren.im.model.completion.OnFailure;
import com.syroren.im.model.completion.OnSuccess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>Internal use only.</p>
 */
@SuppressWarnings("WeakerAccess")
public class ServiceProvider {

    /**
     * Implemented by the classes found through ReflectionExt; each needs a public no-argument
     * constructor because it is created with newInstance, and initModule runs before getServices
     * is read.
     */
    public interface ModuleLoader {

        void initModule();

        void deInitModule();

        Map<Class, Service> getServices();
    }

    /**
     * Lower serviceSort values open first and close last.
     */
    public interface Service {

        void initService();

        void openService(@NonNull HMRCompletion completion);

        /**
         * 对应 logout
         */
        void closeService();

        /**
         * @return sort between services
         */
        int serviceSort();
    }

    //
    // Open / Close Services
    //

    public static void openServices(HMRCompletion completion) {
        // The list is sorted again on every call, so services registered since the last call are
        // included.
        List<Service> allServices = sortServices();

        Log.i(TAG, Trace.method("openServices").msg(namesForServices(allServices)));

        openServices(allServices, 0, completion);
    }

    /**
     * Recursive step: opens the service at atPosition and continues only from its success
     * callback, so services open one after another. Each step first checks that the client is not
     * closing and that the request still belongs to the current context, and otherwise fails the
     * whole chain.
     */
    private static void openServices(final List<Service> allServices, final int atPosition, final HMRCompletion completion) {
        if(ServiceProvider.isCloseState() || !HMRContext.isCurrentContext(completion.getRequestId())){
            Log.i(TAG, Trace.method("login1").msg("Terminal by logout")
                    .info("state", HMR.getState())
                    .info("currentContext", HMRContext.contextId == null ? 0 : HMRContext.contextId.getId())
                    .info("requestId", completion.getRequestId().getId()));
            CompletionUtils.dispatchFailure(completion, new Error(ErrorEnum.BAD_USER_ERROR, "Terminal by logout"));
            return;
        }

        // Going past the end means every service opened; an empty list succeeds at once.
        if (atPosition >= allServices.size()) {
            CompletionUtils.dispatchSuccess(completion);
            return;
        }

        final Service service = allServices.get(atPosition);

        // The sub-completion keeps the outer request id, so the context check at the next step
        // still matches.
        HMRCompletion subCompletion = new HMRCompletion(completion.getRequestId())
                .onSuccess(new OnSuccess() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, String.format("openService | Success - %s", service.getClass().getSimpleName()));
                        openServices(allServices, atPosition + 1, completion);
                    }
                })
                .onFailure(new OnFailure() {
                    @Override
                    public void onFailure(Error error) {
                        Log.e(TAG, Trace.method("openService").msg("Failed - %s, error: %s", service.getClass().getSimpleName(), error));

                        // Handle Errors - CloseService in reverse order
                        for (int position = atPosition - 1; position >= 0; position--) {
                            allServices.get(position).closeService();
                            Log.i(TAG, Trace.method("[rollback]closeService").msg(allServices.get(position).getClass().getSimpleName()));
                        }
                        CompletionUtils.dispatchFailure(completion, error);
                    }
                });
        service.openService(subCompletion);
    }

    public static void closeServices() {
        List<Service> allServices = sortServices();

        Log.i(TAG, Trace.method("closeServices").msg(namesForServices(allServices)));

        // Reversed so that services opened later close before those opened earlier.
        Collections.reverse(allServices); // --> reverse
        for (Service service : allServices) {
            service.closeService();

            Log.i(TAG, Trace.method("closeService").msg(service.getClass().getSimpleName()));
        }
    }

    private static List<Service> sortServices() {
        List<Service> services = new ArrayList<>(ServiceProvider.services.values());
        for (Service service : services) {
            service.serviceSort();
        }
        // Ascending by serviceSort; Collections.sort is stable, so equal values keep the HashMap
        // iteration order, which is unspecified.
        Collections.sort(services, new Comparator<Service>() {
            @Override
            public int compare(Service s1, Service s2) {
                return s1.serviceSort() - s2.serviceSort();
            }
        });
        return services;
    }

    private static String namesForServices(List<Service> services) {
        List<String> names = new ArrayList<>();
        for (Service svc : services) {
            names.add(svc.getClass().getSimpleName());
        }
        return TextUtils.join(", ", names);
    }

    /**
     * True while Closing as well as Closed, so openServices stops a chain once a close has begun.
     */
    public static boolean isCloseState() {
        return HMR.getState() == HMR.State.Closing || HMR.getState() == HMR.State.Closed;
    }
    //
    // IOC Container - Hummer Service Provider
    //

    public static synchronized void register(Class<?> serviceClass, Service service) {
        services.put(serviceClass, service);
    }

    /**
     * The first key assignable to serviceClass wins, so an interface finds a registered
     * implementation; with several matches the choice follows HashMap order. Reaching the
     * exact-key lookup means no key matched, serviceClass included, so it yields null and logs.
     */
    public static synchronized <Interface> Interface get(Class<Interface> serviceClass) {
        if (serviceClass == null) {
            Log.e(TAG, Trace.method("get").info("Exception", "null"));
            return null;
        }

        // Lazy loading on first lookup; once isLoaded is set, an empty map no longer triggers a
        // scan.
        if(services.isEmpty()) {
            loadServicesIfNeeded("com.syroren.im");
        }

        /*
         * 在接口和实现类不对应的情况下
         * 比如 IMHChatService -> SPChatService
         * 就以接口作 key index：
         */
        for (Map.Entry<Class, Service> impl : services.entrySet()) {
            if (serviceClass.isAssignableFrom(impl.getKey())) {
                return (Interface) impl.getValue();
            }
        }

        Service service = services.get(serviceClass);
        if (service == null) {
            Log.e(TAG, Trace.method("get").info("Service Not Found:", serviceClass.getName()));
        }
        return (Interface) service;
    }

    /// register all services

    private static void registerServicesByModuleLoaders(Set<Class<?>> loaderClasses) throws InstantiationException, IllegalAccessException {
        for(Class<?> loaderClazz : loaderClasses) {
            ModuleLoader loader = (ModuleLoader)loaderClazz.newInstance();
            loader.initModule();
            loaders.add(loader);
            Map<Class, Service> services = loader.getServices();
            for (Map.Entry<Class, Service> entry : services.entrySet()) {
                ServiceProvider.register(entry.getKey(), entry.getValue());
                entry.getValue().initService();
            }
        }
    }

    /**
     * Set after the first attempt whether or not it succeeded, so a failed load is never retried.
     */
    private static boolean isLoaded = false;
    public static synchronized void loadServicesIfNeeded(String packagePrefix) {
        if(isLoaded) {
            return;
        }

        Set<Class<?>> loaderClasses = ReflectionExt.loadClasses(packagePrefix, Object.class,
                new ReflectionExt.Filter() {
                    @Override
                    public boolean shouldAccept(String className) {
                        // For example, "com.syroren.im.db._internals.SPDBModuleLoader" gives
                        // "SPDBModuleLoader", which passes the check.
                        String simpleName = className.substring(className.lastIndexOf(".") + 1);
                        return simpleName.startsWith("SP") && simpleName.endsWith("ModuleLoader");
                    }
                });
        try {
            registerServicesByModuleLoaders(loaderClasses);
        } catch (Exception e) {
            Log.e(TAG, Trace.method("loadServicesIfNeeded").msg("Fail loading services"+e.getLocalizedMessage()));
        }
        isLoaded = true;
    }

    /// Container - HashMap

    private final static Set<ModuleLoader> loaders = new HashSet<>();
    /**
     * Keyed by the class each loader reports for a service, which get matches by assignability.
     */
    private static final HashMap<Class, Service> services = new HashMap<>();
    private static final String TAG = "ServiceProvider";

}
