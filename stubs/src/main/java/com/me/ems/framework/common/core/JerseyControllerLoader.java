/* Stand-in for the host server's JerseyControllerLoader: modules hand in their REST classes per provider when their
 * service is created; the provider's Jersey Application (e.g. EDRApplicationLoader) reads them back. */
package com.me.ems.framework.common.core;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class JerseyControllerLoader {

    /** A group of REST classes served under one mount (implemented by a module's enum, e.g. EDRProvider). */
    public interface Provider {
    }

    private static final JerseyControllerLoader INSTANCE = new JerseyControllerLoader();

    private final Map<Provider, Set<Class<?>>> controllers = new ConcurrentHashMap<>();

    public static JerseyControllerLoader getInstance() {
        return INSTANCE;
    }

    @SafeVarargs
    public final void addControllerClasses(Provider provider, Supplier<Set<Class<?>>>... suppliers) {
        Set<Class<?>> classes = controllers.computeIfAbsent(provider, key -> Collections.synchronizedSet(new LinkedHashSet<>()));
        for (Supplier<Set<Class<?>>> supplier : suppliers) {
            classes.addAll(supplier.get());
        }
    }

    public Set<Class<?>> getAllControllersForProvider(Provider provider) {
        Set<Class<?>> classes = controllers.get(provider);
        if (classes == null) {
            return Collections.emptySet();
        }
        synchronized (classes) {
            return new LinkedHashSet<>(classes);
        }
    }
}
