package org.bririlio.table.column;

import org.bririlio.annotation.IndexType;

/**
 * This class lets a query find the subset of objects that matches a search (e.g. :age was 7, 8 or
 * 9, returning a set of all primary keys that matched this condition). For non-indexed searches,
 * this class isn't used.
 *
 * @param <T>
 *            the type parameter
 */
public class ColumnReferences<T> {
	/** The map. */
	final IndexedMap<Object, IndexedSet<Object>> map;
	
	/** The primary key getter. */
	final Getter<T> primaryKeyGetter;
	
	/** The field getter. */
	final Getter<T> fieldGetter;

	/** The null key set. */
	final IndexedSet<Object> nullKeySet;

	/**
	 * Instantiates a new column references.
	 *
	 * @param primaryKeyGetter
	 *            the primary key getter
	 * @param fieldGetter
	 *            the field getter
	 */
	public ColumnReferences(Getter<T> primaryKeyGetter, Getter<T> fieldGetter) {
		this.primaryKeyGetter = primaryKeyGetter;
		this.fieldGetter = fieldGetter;
		// Field values are keyed with the field's own index type, while each bucket of primary
		// keys uses the primary key's index type.
		map = new IndexedMap<>(fieldGetter.getIndexType());
		// One shared empty set is returned for every value with no bucket, so adding to it would
		// make all such lookups report keys.
		nullKeySet = new IndexedSet<>(this.primaryKeyGetter.getIndexType());
	}

	/**
	 * Moves a reference from a old key to a new key.
	 *
	 * @param key
	 *            The primary key of the record.
	 * @param oldKey
	 *            The known former indexed value. Null means that it didn't exist before.
	 * @param newKey
	 *            The indexed value that will exist.
	 */
	public void moveKey(Object key, Object oldKey, Object newKey) {
		// Field-specific null markers are folded into Java null so "no value" is handled the same
		// way whatever form it arrives in.
		if (fieldGetter.isNull(oldKey)) {
			oldKey = null;
		}
		if (fieldGetter.isNull(newKey)) {
			newKey = null;
		}
		// If the old and new values are equal under the index's own rule, the key is already filed
		// correctly and nothing moves.
		if (isSameObject(fieldGetter.getIndexType(), oldKey, newKey)) {
			return;
		}
		IndexedSet<Object> oldMatches = oldKey == null ? null : map.get(oldKey);
		if (newKey != null) {
			IndexedSet<Object> newMatches = map.get(newKey);
			// Buckets are created on first use and are not removed when their last key leaves, so
			// a known value can still have size 0.
			if (newMatches == null) {
				newMatches = new IndexedSet<>(primaryKeyGetter.getIndexType());
				map.put(newKey, newMatches);
			}
			// Both values resolve to one bucket, so removing and re-adding the key would change
			// nothing.
			if (newMatches == oldMatches) {
				return;
			}
			if (oldMatches != null) {
				oldMatches.remove(key);
			}
			newMatches.add(key);
		}
		else {
			if (oldMatches != null) {
				oldMatches.remove(key);
			}
		}
	}

	/**
	 * Gets the matching keys of a field value.
	 *
	 * @param fieldValue
	 *            the field value
	 * @return the matching keys
	 */
	public IndexedSet<Object> getMatchingKeys(Object fieldValue) {
		// Never returns null; a value with no bucket yields the shared empty set.
		IndexedSet<Object> ret = map.get(fieldValue);
		return ret == null ? nullKeySet : ret;
	}

	/** Return the size of a set of keys matching the searched field value. */
	public int size(Object fieldValue) {
		IndexedSet<Object> ret = map.get(fieldValue);
		return ret == null ? 0 : ret.size();
	}

	/**
	 * Checks if is same object.
	 *
	 * @param type
	 *            the type
	 * @param a
	 *            the a
	 * @param b
	 *            the b
	 * @return true, if is same object
	 */
	@SuppressWarnings("unchecked")
	private boolean isSameObject(IndexType type, Object a, Object b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null) {
			return false;
		}
		switch (type) {
		case SORTED:
			// SORTED indexes compare with compareTo, as the sorted backing structures do, so
			// values must be mutually Comparable or a ClassCastException follows.
			return ((Comparable<Object>) a).compareTo(b) == 0;
		default:
			return a.equals(b);
		}
	}

	/**
	 * Gets the primary key getter.
	 *
	 * @return the primary key getter
	 */
	public Getter<T> getPrimaryKeyGetter() {
		return primaryKeyGetter;
	}

	/**
	 * Gets the field getter.
	 *
	 * @return the field getter
	 */
	public Getter<T> getFieldGetter() {
		return fieldGetter;
	}
}
