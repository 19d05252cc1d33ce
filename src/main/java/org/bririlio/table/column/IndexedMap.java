package org.bririlio.table.column;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.bririlio.annotation.IndexType;

/**
 * The map twin of {@link IndexedSet}: the index type picks the backing map (HASHED a
 * {@link HashMap}, SORTED a {@link TreeMap}). It does no locking of its own.
 *
 * @param <K>
 *            the key type
 * @param <V>
 *            the value type
 */
public class IndexedMap<K, V> {
	/** The map. */
	final Map<K, V> map;

	/** The type. */
	final IndexType type;

	public IndexedMap(IndexType type) {
		this.type = type;
		// SORTED keys must be Comparable and non-null. Any other type is rejected, as in
		// IndexedSet.
		switch (type) {
		case HASHED:
			map = new HashMap<K, V>();
			break;
		case SORTED:
			map = new TreeMap<K, V>();
			break;
		default:
			throw new IllegalArgumentException("Unhandled index type: " + type);
		}
	}

	public V get(Object key) {
		return map.get(key);
	}

	/**
	 * @return the value the key had before, or null
	 */
	public V put(K key, V value) {
		return map.put(key, value);
	}

	public V remove(Object key) {
		return map.remove(key);
	}

	public void putAll(IndexedMap<K, V> m) {
		map.putAll(m.map);
	}

	public int size() {
		return map.size();
	}

	public void clear() {
		map.clear();
	}

	/**
	 * The keys, as a live view with this map's index type: removing a key from it removes the
	 * mapping.
	 */
	public IndexedSet<K> keySet() {
		IndexedSet<K> ret = new IndexedSet<K>(type);
		ret.set = map.keySet();
		return ret;
	}

	/**
	 * The values, as a live view.
	 */
	public Collection<V> values() {
		return map.values();
	}
}
