/*
 * Wraps collections in the JDK's unmodifiable views without wrapping one twice; every method
 * returns null for null input.
 */
package org.bririlio.util;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

public class Economical {

    public static <T> Set<T> unmodifiableSet(Set<T> set) {
        if (set == null) {
            return null;
        }
        Set<T> ret = Collections.unmodifiableSet(set);
        // If the argument already belongs to the view's class, for instance because it came from
        // an earlier call, the argument itself is returned instead of a view of a view. Otherwise
        // the fresh view is returned.
        if (ret.getClass().isInstance(set)) {
            return set;
        }
        return ret;
    }

    public static <T> SortedSet<T> unmodifiableSortedSet(SortedSet<T> set) {
        if (set == null) {
            return null;
        }
        SortedSet<T> ret = Collections.unmodifiableSortedSet(set);
        if (ret.getClass().isInstance(set)) {
            return set;
        }
        return ret;
    }

    public static <K, V> Map<K, V> unmodifiableMap(Map<K, V> map) {
        if (map == null) {
            return null;
        }
        // The same check applies to maps, so calling unmodifiableMap on its own result returns
        // that result unchanged.
        Map<K, V> ret = Collections.unmodifiableMap(map);
        if (ret.getClass().isInstance(map)) {
            return map;
        }
        return ret;
    }

    public static <K, V> SortedMap<K, V> unmodifiableSortedMap(SortedMap<K, V> map) {
        if (map == null) {
            return null;
        }
        SortedMap<K, V> ret = Collections.unmodifiableSortedMap(map);
        if (ret.getClass().isInstance(map)) {
            return map;
        }
        return ret;
    }

    public static <T> List<T> unmodifiableList(List<T> list) {
        if (list == null) {
            return null;
        }
        List<T> ret = Collections.unmodifiableList(list);
        if (ret.getClass().isInstance(list)) {
            return list;
        }
        return ret;
    }

    public static <T> Collection<T> unmodifiableCollection(Collection<T> collection) {
        if (collection == null) {
            return null;
        }
        Collection<T> ret = Collections.unmodifiableCollection(collection);
        if (ret.getClass().isInstance(collection)) {
            return collection;
        }
        return ret;
    }
}
