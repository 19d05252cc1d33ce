package org.bririlio.table.column;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.bririlio.annotation.IndexType;

/**
 * A set that uses the same interface as a map, but without a value. This hides the actual backing
 * set structure (e.g. {@link TreeSet} or {@link HashSet}).
 *
 * @param <T>
 *            the type parameter
 */
public class IndexedSet<T> implements Iterable<T> {
	/** The set. */
	Set<T> set;

	/** The type. */
	IndexType type;

	/**
	 * Instantiates a new indexed set.
	 *
	 * @param type
	 *            the type
	 */
	public IndexedSet(IndexType type) {
		this.type = type;
		// HASHED relies on equals and hashCode. SORTED uses natural ordering, so elements must be
		// Comparable and non-null. Any other type is rejected here.
		switch (type) {
		case HASHED:
			set = new HashSet<T>();
			break;
		case SORTED:
			set = new TreeSet<T>();
			break;
		default:
			throw new IllegalArgumentException("Unhandled index type: " + type);
		}
	}

	/**
	 * Gets the index type.
	 *
	 * @return the index type
	 */
	public IndexType getIndexType() {
		return type;
	}

	/**
	 * Adds the.
	 *
	 * @param value
	 *            the value
	 */
	public void add(T value) {
		set.add(value);
	}

	/**
	 * Removes the.
	 *
	 * @param value
	 *            the value
	 */
	public void remove(T value) {
		set.remove(value);
	}

	/**
	 * Gets the underlying set.
	 *
	 * @return the underlying set
	 */
	public Set<T> getUnderlyingSet() {
		// This is the live backing set, not a copy, so changes made through it change this set.
		return set;
	}

	/**
	 * Size.
	 *
	 * @return the int
	 */
	public int size() {
		return set.size();
	}

	/**
	 * Adds the all.
	 *
	 * @param s
	 *            the s
	 */
	public void addAll(IndexedSet<T> s) {
		set.addAll(s.set);
	}

	/**
	 * Iterator.
	 *
	 * @return the iterator
	 */
	@Override
	public Iterator<T> iterator() {
		return set.iterator();
	}

	/**
	 * Retain all.
	 *
	 * @param s
	 *            the s
	 */
	public void retainAll(IndexedSet<T> s) {
		// Membership is checked with the argument's set, so when index types differ, the
		// argument's rule (equals or compareTo) decides what is kept.
		set.retainAll(s.set);
	}

	/**
	 * Removes the all.
	 *
	 * @param s
	 *            the s
	 */
	public void removeAll(IndexedSet<T> s) {
		set.removeAll(s.set);
	}

	/** Test key membership. */
	public boolean contains(T key) {
		return set.contains(key);
	}

	/**
	 * Clear.
	 */
	public void clear() {
		set.clear();
	}
}
