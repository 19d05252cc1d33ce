package org.bririlio.table;

/**
 * Implemented by code told of a change to one key, given both entries.
 */
public interface TableListener<T> {

	/**
	 * @param key
	 * @param oldEntry null if this is an insert
	 * @param newEntry
	 */
	public void tableChangeEvent(Object key, Entry<T> oldEntry, Entry<T> newEntry);
}
