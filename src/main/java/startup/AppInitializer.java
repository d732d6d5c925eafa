/*
 * Runs the androidx.startup Initializer classes named as keys in manifest metadata whose value
 * equals the androidx_startup string. It creates each class once, after its dependencies, and
 * caches the result in initialized. One instance per process is created through double-checked
 * locking on lock. discover fills pending and then initializes each class. initialize recurses
 * into dependencies and uses the set of classes currently being created to detect cycles.
 */
package startup;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import androidx.startup.Initializer;
import androidx.startup.StartupException;

import com.eggclick.cash.R;

import tracing.ResultUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class AppInitializer {
    public static final Object lock = new Object();
    /**
     * volatile makes the fully built instance visible to threads that read it outside the
     * synchronized block.
     */
    public static volatile AppInitializer instance;

    public final Context appContext;
    public final HashSet<Class<? extends Initializer>> pending;
    public final HashMap<Class<?>, Object> initialized;

    public static AppInitializer getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AppInitializer(context);
                }
            }
        }
        return instance;
    }

    public AppInitializer(Context context) {
        // Only the application context is kept, and it is what every create call receives.
        this.appContext = context.getApplicationContext();
        this.pending = new HashSet<>();
        this.initialized = new HashMap<>();
    }

    /**
     * The startup string is read first, and a null metadata bundle then ends discovery without
     * doing anything.
     */
    public void discover(Bundle metadata) {
        String value = appContext.getString(R.string.androidx_startup);
        if (metadata == null) return;
        try {
            HashSet<Class<?>> seen = new HashSet<>();
            for (String key : metadata.keySet()) {
                String parsed = metadata.getString(key, null);
                if (value.equals(parsed)) {
                    // A metadata key that names no loadable class becomes a StartupException.
                    // Classes that don't implement Initializer are ignored.
                    Class<?> cls = Class.forName(key);
                    if (Initializer.class.isAssignableFrom(cls)) {
                        @SuppressWarnings("unchecked")
                        Class<? extends Initializer> inil = (Class<? extends Initializer>) cls;
                        pending.add(inil);
                    }
                }
            }
            // The seen set is shared across the loop, but each class is removed from it once
            // created, so it only holds the current dependency chain.
            for (Class<? extends Initializer> iteration : pending) {
                initialize(iteration, seen);
            }
        } catch (ClassNotFoundException exception) {
            throw new StartupException(exception);
        }
    }

    @SuppressWarnings("unchecked")
    public void initialize(Class<?> component, HashSet<Class<?>> initializing) {
        Object result;
        boolean tracing = ResultUtils.isTracing();
        try {
            if (tracing) Trace.beginSection(ResultUtils.sectionName(component.getSimpleName()));
            // A class found again on its own chain is a cycle: if A depends on B and B depends on
            // A, the nested call for A throws here.
            if (initializing.contains(component)) {
                String message = String.format("Cannot initialize %s. Cycle detected.", component.getName());
                throw new IllegalStateException(message);
            }
            if (!initialized.containsKey(component)) {
                result = null;
                initializing.add(component);
                try {
                    Class<? extends Initializer<?>> clazz = (Class<? extends Initializer<?>>) component;
                    // Each initializer needs a no-argument constructor, and reflection failures
                    // are wrapped below.
                    Initializer<?> instance = clazz.getDeclaredConstructor().newInstance();
                    List<Class<? extends Initializer<?>>> dependencies = instance.dependencies();
                    if (!dependencies.isEmpty()) {
                        for (Class<? extends Initializer<?>> dependency : dependencies) {
                            if (!initialized.containsKey(dependency)) {
                                initialize(dependency, initializing);
                            }
                        }
                    }

                    // create runs only after every dependency is cached. The class leaves the
                    // chain and its result is stored only when creation succeeds.
                    result = instance.create(appContext);
                    initializing.remove(component);
                    initialized.put(component, result);
                } catch (Throwable throwable) {
                    // Wraps every failure, including a cycle IllegalStateException thrown from a
                    // nested dependency call, so a deep failure arrives as nested
                    // StartupExceptions.
                    throw new StartupException(throwable);
                }
            } else {
                // Already initialized.
                initialized.get(component);
            }
        } finally {
            // Placed in finally so the section closes even when an exception is thrown.
            Trace.endSection();
        }
    }
}
