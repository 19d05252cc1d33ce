/*
 * Builds and remembers one Accessor per class name, separately for each thread. get(String) first
 * checks the calling thread's map; on a miss it loads the class by name, asks the
 * AccessorGenerator for a new accessor and stores it. get(Class) goes through the class name, and
 * list shows only the current thread's entries.
 */
package org.bririlio.util;

import java.util.HashMap;
import java.util.Map;

import org.bririlio.space.AccessorGenerator;
import org.bririlio.space.SpaceConfig;
import org.bririlio.table.column.Accessor;

public class AccessorCache {
    static final MicroLogger log = new MicroLogger(AccessorCache.class);

    /**
     * Each thread has its own map, so two threads asking for the same class each build their own
     * accessor, and the maps need no locking.
     */
    final ThreadLocal<HashMap<String, Accessor<?>>> accessorRepo = new ThreadLocal<HashMap<String, Accessor<?>>>() {
        @Override
        protected HashMap<String, Accessor<?>> initialValue() {
            return new HashMap<>();
        }

    };

    final AccessorGenerator accessorGenerator;

    public AccessorCache(SpaceConfig config) {
        this.accessorGenerator = config.getAccessGenerator();
    }

    public AccessorCache(AccessorGenerator accessorGenerator) {
        this.accessorGenerator = accessorGenerator;
    }

    public Map<String, Accessor<?>> list() {
        return Economical.unmodifiableMap(accessorRepo.get());
    }

    public Accessor<?> get(String className) {
        Accessor<?> accessor = accessorRepo.get().get(className);
        if (accessor != null) {
            return accessor;
        }
        Class<?> clazz = null;
        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException cnf) {
            log.error("getAccessor error", cnf);
            // Nothing is stored on failure, so a later call for the same name tries the class load
            // again.
            throw new IllegalArgumentException("Class not found: " + className, cnf);
        }
        accessor = this.accessorGenerator.newAccessor(clazz);
        accessorRepo.get().put(className, accessor);
        return accessor;
    }

    @SuppressWarnings("unchecked")
    public <T> Accessor<T> get(Class<T> clazz) {
        return (Accessor<T>) get(clazz.getName());
    }

}
