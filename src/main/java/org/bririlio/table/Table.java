package org.bririlio.table;

import java.util.List;

import org.bririlio.specific.CurrentTimeProvider;
import org.bririlio.table.query.TableQuery;

/**
 * Store of T objects addressed by primary key. Objects are read or taken through TableQuery
 * matches, or looked up by key with readById.
 */
public interface Table<T> {

	/**
	 * Entry point for write and update operations.
	 */
	public void write(T object);

	/**
	 * 
	 * This operation copies the entry before returning it, so that the
	 * caller does not have access to the mutable object stored internally.
	 * 
	 * @return the first matching entry, if a match exists on the query.
	 */
	public T read(TableQuery<T> query);

	/**
	 * 
	 * This operation copies the entries before returning them, so that the
	 * caller does not have access to the mutable objects stored internally.
	 * 
	 * @return a list of all data elements that match the query.
	 */
	public List<T> readMultiple(TableQuery<T> query);

	/**
	 * 
	 * Matches the query and takes the first entry from the matched
	 * list.
	 * 
	 * @return the first matching entry, if a match exists on the query.
	 */
	public T take(TableQuery<T> query);

	
	/**
	 * Matches the query and takes all entries from the matched
	 * list.
	 * 
	 * @return all matching entries, if a match exists on the query.
	 */
	public List<T> takeMultiple(TableQuery<T> query);
	
	
	

	/**
	 * Reads the data element for this key, or null if there is none.
	 */
	public T readById(Object primaryKey);
	
	
	/**
	 * Return the local current date/time provider
	 */
	public CurrentTimeProvider getCurrentTimeProvider();


}
