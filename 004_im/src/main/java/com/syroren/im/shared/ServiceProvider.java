/*
 * Registers the services handed over by module loader classes found through a class-name scan,
 * records two dependency graphs for them, and runs their lifecycle in dependency order.
 * loadServicesIfNeeded registers every service, then calls initService in the order given by the
 * static graph. openServices opens services one at a time on a worker, in the order of the dynamic
 * graph, and closeServices closes them in the reverse of that order. All state lives in static
 * maps keyed by the class a service was registered under; register, get and topologicalSort all
 * share these maps. get returns a service whose key is the requested type or a subtype of it.
 */
package com.syroren.im.shared;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.syroren.im._internals.HMRContext;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im.shared.completion.Completion;
import com.syroren.im.shared.completion.CompletionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

/**
 * 对内部模块提供的服务
 *
 */
public class ServiceProvider {
    private static final String TAG = "ServiceProvider";
    /**
     * Set only after every service has been initialized, so a repeated call returns early; a call
     * that throws before the end leaves it false.
     */
    private static boolean isLoaded = false;

    /**
     * Registered service instances keyed by the class passed to register; registering again under
     * the same key replaces the earlier instance.
     */
    private static final HashMap<Class, Service> services = new HashMap<>();
    /**
     * For each registered class, the classes whose services must be initialized before it; each
     * register call replaces the whole entry.
     */
    private static final HashMap<Class, Set<Class>> staticDependencies = new HashMap<>();
    /**
     * For each class, the classes whose services must be opened before it; entries grow from a
     * service's own list and from lists planted by other services, and may hold classes with no
     * registered service.
     */
    private static final HashMap<Class, Set<Class>> dynamicDependencies = new HashMap<>();

    /**
     * Sorting and the open chain run asynchronously on HMRContext.work, so this returns at once
     * and the outcome arrives only through completion, which may be null.
     */
    public static void openServices(@Nullable final Completion completion) {
        HMRContext.work.async(() -> {
            List<Service> openDeque = topologicalSort(dynamicDependencies);
            Log.i(TAG, Trace.once().method("openServices").msg(namesForServices(openDeque)));

            openServices(openDeque, 0, completion);
        });
    }

    /**
     * Must run before openServices or get, since it fills the maps they read; context and
     * packageName are only passed through to the class scan.
     */
    public static void loadServicesIfNeeded(Context context, String packageName) {
        if (isLoaded) {
            return;
        }

        // Keeps classes whose simple name starts with "SP" and ends with "ModuleLoader":
        // "a.b.SPChatModuleLoader" is kept, while "a.b.ChatModuleLoader" is not.
        Set<Class<?>> loaders = ReflectionExt.loadClasses(context, "2.5.0-snapshot.20", packageName, Object.class, className -> {
            String simpleName = className.substring(className.lastIndexOf(".") + 1);
            return simpleName.startsWith("SP") && simpleName.endsWith("ModuleLoader");
        });
        // A failure while instantiating a loader or registering is only logged; services
        // registered before the failure are still initialized below.
        try {
            logLoadedModules(loaders);
            registerServicesByModuleLoaders(loaders);
        } catch (Exception e) {
            Log.e(TAG, new com.syroren.im.Error(1000, "Fail loading services"), Trace.once().method("loadServicesIfNeeded").msg(e.getLocalizedMessage()));
        }

        // 静态依赖，服务级别依赖。依赖初始化的顺序
        logDependencies("Static", staticDependencies);

        // 动态依赖，服务级别依赖。依赖开启的顺序
        logDependencies("Dynamic", dynamicDependencies);

        // 尽早初始化所有 // 不需要检查初始化是否成功
        List<Service> initDeque = topologicalSort(staticDependencies);

        Assert.assertNotNull(initDeque);
        // Initialization follows static dependency order: if A statically depends on B,
        // B.initService runs before A's.
        for (Service service : initDeque) {
            service.initService();
            Log.i(TAG, Trace.once().method("initService").msg(simpleServiceName(service.getClass())));
        }

        isLoaded = true;
    }

    // 获得所有的 ModuleLoader
    // 依次的 ModuleLoader#initModule()
    // 获得所有的 ModuleLoader#getServices()
    // 依次注册每个服务
    private static void registerServicesByModuleLoaders(Set<Class<?>> loaders) throws IllegalAccessException, InstantiationException {
        // Each loader needs an accessible no-argument constructor for newInstance; initModule runs
        // before getServices so the module can set itself up before handing over its services.
        for (Class module : loaders) {
            ModuleLoader loader = (ModuleLoader) module.newInstance();
            Assert.assertNotNull(loader);
            loader.initModule();

            Map<Class<? extends Service>, Service> services = loader.getServices();
            for(Map.Entry<Class<? extends Service>, Service> mod: services.entrySet()) {
                register(mod.getKey(), mod.getValue());
            }
        }
    }

    private static void logLoadedModules(Set<Class<?>> loaders) {
        List<String> names = new ArrayList<>();
        for (Class cls : loaders) {
            names.add(simpleModuleName(cls.getSimpleName()));
        }
        Log.i(TAG, Trace.once().method("loadedModules").msg(TextUtils.join(", ", names)));
    }

    /**
     * Emits the graph as a mermaid "graph TD" block: a class with no dependencies appears as a
     * lone node line, and each edge is written as "Depender-->Dependency" using names with the
     * "Service" suffix cut.
     */
    private static void logDependencies(String name, Map<Class, Set<Class>> dependencies) {
        StringBuilder builder = new StringBuilder().append("```mermaid\n")
                .append("graph TD\n");
        for (Map.Entry<Class, Set<Class>> entry: dependencies.entrySet()) {
            Class depender = entry.getKey();
            if ((entry.getValue()).size() == 0) {
                builder.append(simpleServiceName(depender)).append("\n");
            }
            for (Class dependency : entry.getValue()) {
                builder.append(simpleServiceName(depender)).append("-->").append(simpleServiceName(dependency)).append("\n");
            }
        }
        builder.append("```");
        Log.i(TAG, Trace.once().method("dependencies").msg("%s\n%s", name, builder.toString()));
    }

    /**
     * MessageService gives "Message"; a name without the suffix is returned unchanged.
     */
    private static String simpleServiceName(Class cls) {
        String simpleServiceName = cls.getSimpleName();
        if (simpleServiceName.endsWith("Service")) {
            simpleServiceName = simpleServiceName.substring(0, simpleServiceName.length() - "Service".length());
        }

        return simpleServiceName;
    }

    private static String namesForServices(List<Service> list) {
        List<String> blocksSimpleName = new ArrayList<>();
        for (Service s : list) {
            blocksSimpleName.add(s.getClass().getSimpleName());
        }
        return TextUtils.join(", ", blocksSimpleName);
    }

    /**
     * Expects a name already matched by the loader filter: "SPChatModuleLoader" gives "Chat" by
     * dropping the two leading characters and the suffix.
     */
    private static String simpleModuleName(String clsName) {
        Assert.assertTrue(clsName.startsWith("SP"));
        Assert.assertTrue(clsName.endsWith("ModuleLoader"));
        return clsName.substring(2, clsName.length() - "ModuleLoader".length());
    }

    /**
     * Opens openDeque[level] and recurses to level + 1 only from its success callback, so each
     * service starts opening only after the previous one reported success; passing the end reports
     * success to completion.
     */
    private static void openServices(List<Service> openDeque, int level, final Completion completion) {
        if (level >= openDeque.size()) {
            CompletionUtils.dispatchSuccess(completion);
            return;
        }

        final Service service = openDeque.get(level);
        service.openService(new Completion().onSuccess(() -> {
            Log.i(TAG, Trace.once().method("openService").msg("Success - %s", service.getClass().getSimpleName()));
            openServices(openDeque, level + 1, completion);
        }).onFailure(error -> {
            Log.e(TAG, error, Trace.once().method("openService").msg("Failed - %s", service.getClass().getSimpleName()));
            // On failure, closes the already opened services below level in reverse order; the
            // failing service itself is not closed. A failure at level 2 closes index 1, then
            // index 0.
            for (int i = level - 1; i >= 0; --i) {
                openDeque.get(i).closeService();
            }
            CompletionUtils.dispatchFailure(completion, error);
        }));
    }

    /**
     * Runs synchronously on the caller's thread; closing follows the reverse of the open order, so
     * a service closes before the services it dynamically depends on.
     */
    public static void closeServices() {
        List<Service> closeDeque = topologicalSort(dynamicDependencies);
        Log.i(TAG, Trace.once().method("closeServices").msg(namesForServices(closeDeque)));
        Collections.reverse(closeDeque);
        for (Service service : closeDeque) {
            service.closeService();
            Log.i(TAG, Trace.once().method("closeService").msg(service.getClass().getSimpleName()));
        }
    }

    /**
     * First returns any entry whose key class is intf or a subtype of it, so a service registered
     * under an implementation class is found by its interface; with several matches, the one
     * returned depends on HashMap iteration order.
     */
    public static <Interface> Interface get(Class<Interface> intf) {
        Assert.assertNotNull(intf);
        for (Map.Entry<Class, Service> entry : services.entrySet()) {
            if (intf.isAssignableFrom(entry.getKey())) {
                //noinspection unchecked
                return (Interface) entry.getValue();
            }
        }

        // Reached only when no key is assignable to intf; the lookup then yields null and the
        // assertion below fails with the class name.
        Service service = services.get(intf);

        // 服务未找到
        Assert.assertNotNull("Service Not Found: " + intf.getName(), service);

        @SuppressWarnings("unchecked")
        Interface serviceFound = (Interface) service;

        return serviceFound;
    }

    // “注册”构建服务之间的依赖关系树（静态、动态）
    public static void register(Class<?> cls, Service service) {
        // Registration order does not matter for the graphs, because dependencies may name classes
        // that are registered later.
        services.put(cls, service);

        // Null from staticDependencies becomes an empty set, making the class a root of the init
        // graph.
        staticDependencies.put(cls, setFromArray(service.staticDependencies()));

        // 本身的依赖关系
        Set<Class> deps = acquireDynamicDependencies(cls);
        deps.addAll(setFromArray(service.inherentDynamicDependencies()));

        // 外部施加的依赖关系：plantingDynamicDependencies 中的服务动态依赖于当前服务
        for (Class e : setFromArray(service.plantingDynamicDependencies())) {
            // Planting reverses the edge: each listed class e gets cls among its dynamic
            // dependencies, so e opens after cls even though cls declared the link.
            acquireDynamicDependencies(e).add(cls);
        }
    }

    // 每一个class对应一个依赖关系记录，都在记录中的则是其依赖------------动态依赖
    private static Set<Class> acquireDynamicDependencies(Class<?> c) {
        // Creates the entry on first use so that planted dependencies can be recorded before, or
        // without, the target class's own registration.
        Set<Class> deps = dynamicDependencies.get(c);
        if (deps == null) {
            deps = new HashSet<>();
            dynamicDependencies.put(c, deps);
        }

        return deps;
    }

    /**
     * Turns a dependency array into a fresh mutable set; null yields an empty set, and duplicate
     * classes collapse into one.
     */
    private static Set<Class> setFromArray(Class[] clazz) {
        if (clazz == null) {
            return new HashSet<>();
        } else {
            return new HashSet<>(Arrays.asList(clazz));
        }
    }

    /**
     * Kahn-style ordering where each key lists what it depends on. Example: {A:{B}, B:{}} queues B
     * with dependencyNum at 1; taking B empties A's set, dropping dependencyNum to 0 and queueing
     * A, so the order is [B, A]. A cycle leaves dependencyNum above zero and fails the assertion.
     * Classes with no registered service are left out of the returned list.
     */
    @NonNull
    private static List<Service> topologicalSort(Map<Class, Set<Class>> dependencies) {
        // 依赖表（被依赖关系记录，）
        Map<Class, Set<Class>> provideFor = new HashMap<>();
        // Works on a copy because the loop below empties the sets, and later open and close calls
        // sort the same maps again.
        Map<Class, Set<Class>> dependOn = cloneDependencies(dependencies);

        for (Class e : dependOn.keySet()) {
            provideFor.put(e, new HashSet<>());
        }

        // 入度数为0，直接将其加入拓扑序列，因为不需要依赖于任何其他服务的启动
        List<Class> items = new ArrayList<>();
        // Counts every edge still unresolved; it must reach zero once the queue runs dry,
        // otherwise some edge lies on a cycle.
        int dependencyNum = 0;
        for (Map.Entry<Class, Set<Class>> entry : dependOn.entrySet()) {
            Class depender = entry.getKey();
            for (Class dependency: entry.getValue()) {
                provideFor.get(dependency).add(depender);
                dependencyNum += 1;
            }

            if ((entry.getValue()).size() == 0) {
                items.add(depender);
            }
        }

        ArrayList<Class> sequentialItems = new ArrayList<>();
        while (!items.isEmpty()) {
            // Taking from the front keeps first-in first-out order among classes whose
            // dependencies are all satisfied.
            Class cls = items.remove(0); // FIFO
            sequentialItems.add(cls);

            for (Class depender: provideFor.get(cls)) {
                dependOn.get(depender).remove(cls);
                dependencyNum -= 1;
                if (dependOn.get(depender).size() == 0) {
                    items.add(depender);
                }
            }
        }

        // 在遍历过所有的模块之后，依赖为0，所有的模块都已经被加入到拓扑序列当中，否则说明有依赖回路存在
        Assert.assertEquals("服务依赖异常，请检查它们的依赖关系", 0, dependencyNum);

        ArrayList<Service> sequentialServices = new ArrayList<>();
        for (Class cls : sequentialItems) {
            Service service = services.get(cls);
            if (service != null) {
                sequentialServices.add(service);
            }
        }

        return sequentialServices;
    }

    private static Map<Class, Set<Class>> cloneDependencies(Map<Class, Set<Class>> dependencies) {
        Map<Class, Set<Class>> copy = new HashMap<>();
        for (Map.Entry<Class, Set<Class>> entry : dependencies.entrySet()) {
            copy.put(entry.getKey(), new HashSet<>(entry.getValue()));
        }

        return copy;
    }

    /**
     * Contract for a managed service: initService runs once in static order; openService must
     * signal success or failure on its completion to continue or stop the open chain; closeService
     * runs on shutdown or rollback. The three dependency methods may return null to mean none.
     */
    public interface Service {
        void initService();

        default Class[] staticDependencies() {
            return null;
        }

        void openService(@NonNull Completion completion);

        default Class[] inherentDynamicDependencies() {
            return null;
        }

        void closeService();

        default Class[] plantingDynamicDependencies() {
            return null;
        }
    }

    /**
     * Instantiated reflectively after the scan; getServices maps each registration key to its
     * service instance.
     */
    public interface ModuleLoader {
        void initModule();
        Map<Class<? extends Service>, Service> getServices();
    }
}
