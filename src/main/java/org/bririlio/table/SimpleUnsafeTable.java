package org.bririlio.table;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bririlio.space.AutoTimeStamped;
import org.bririlio.specific.CurrentTimeProvider;
import org.bririlio.specific.BririLioAccessor;
import org.bririlio.table.column.Accessor;
import org.bririlio.table.column.ColumnReferences;
import org.bririlio.table.column.GetSetPair;
import org.bririlio.table.column.Getter;
import org.bririlio.table.column.IndexedMap;
import org.bririlio.table.column.IndexedSet;
import org.bririlio.table.query.TableQuery;

/**
 * This class is not thread safe and should be wrapped
 * in a synchronized block with a single lock object for
 * all writes and reads, if used in a multi-threaded context.
 */
public class SimpleUnsafeTable<T> implements Table<T> {


	private Accessor<T> accessor;

	/*
	 * Primary key indexes
	 */
	protected final IndexedMap<Object, Entry<T>> entries;

	
	
	/**
	 * I am allowing nulls in the array as it may be bigger than the number of columns
	 */
	protected final ColumnReferences<T>[] indexedColumns;
	

	/**
	 * All updates are serialized in a table, using this logical clock to
	 * order them.
	 */
	protected AtomicBigInteger updateCounter;
	
	/**
	 * The user can inject a current date/time provider, different to local system clock.
	 * null means ask Java for the time.
	 */
	protected final CurrentTimeProvider currentTimeProvider;
	

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public SimpleUnsafeTable(Class<T> clazz) {
		this(new BririLioAccessor(clazz));
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public SimpleUnsafeTable(Class<T> clazz, CurrentTimeProvider currentTimeProvider) {
		this(new BririLioAccessor(clazz), currentTimeProvider);
	}

	public SimpleUnsafeTable(Accessor<T> accessor) {
		this(accessor, null);
	}

	@SuppressWarnings("unchecked")
	public SimpleUnsafeTable(Accessor<T> accessor, CurrentTimeProvider currentTimeProvider) {

		this.accessor = accessor;
		this.currentTimeProvider = currentTimeProvider;

		this.entries = new IndexedMap<Object, Entry<T>>(
		        accessor.getPrimaryKeyGetSetPair().getIndexType());


		List<GetSetPair<T>> getters = accessor.getGetSetPairs();

		// one slot per column; only indexed columns get a reference set
		this.indexedColumns = new ColumnReferences[getters.size()];

		// Slot i matches get/set pair i, and move and remove read Entry.getField(i) with the same
		// i, so the order of getGetSetPairs must stay fixed.
		for (int i = 0; i < getters.size(); i++) {
			Getter<T> fieldGetter = getters.get(i);
			if (fieldGetter.getIndexType() != null) {
				indexedColumns[i] = new ColumnReferences<T>(
				        accessor.getPrimaryKeyGetSetPair(),
				        fieldGetter);
			}
		}

		// The counter starts at zero, so the first count handed out is one.
		this.updateCounter = new AtomicBigInteger(BigInteger.ZERO);
	}

	public int size() {
		return entries.size();
	}
	
	/**
	 * Entry point for write and update operations.
	 */
	@Override
	public void write(T object) {
		Object id = accessor.getPrimaryKeyGetSetPair().get(object);

		if (id == null)
			throw new IllegalArgumentException("primary key is null");

		// Timestamps are set before the Entry is built from the object, so any field values the
		// Entry reads include the new times.
		autoTimestamp(object, currentTimeProvider);
		
		// setEntry replaces this count with a newer one, so each write advances the counter by
		// two.
		BigInteger nextCount = updateCounter.incrementAndGet();
		Entry<T> container = new Entry<T>(object, accessor, nextCount);

		setEntry(container);
	}
	
	
	/**
	 * Populates the timestamp object.
	 * @param object the object to populate.
	 * @param currentTimeProvider time provider implementation
	 */
	public static void autoTimestamp(Object object, CurrentTimeProvider currentTimeProvider) {
		if (object instanceof AutoTimeStamped) {
			AutoTimeStamped ts = (AutoTimeStamped) object;
			// A null provider, or a provider that returns null, falls back to the system clock.
			Date now = currentTimeProvider==null ? null: 
				currentTimeProvider.getCurrentTime();
			
			if (now == null) {
				now = new Date();
			} else {
				// A new Date is made so the object does not share the provider's Date instance.
				now = new Date(now.getTime());
			}
			
			// Create time is set only once. On the first write both times are the same instant.
			if (ts.getCreateTime() == null) {
				ts.setCreateTime(now);
				ts.setUpdateTime(now);
			} else {
				ts.setUpdateTime(now);
			}
		}
	}

	/**
	 * 
	 * This operation copies the entry before returning it, so that the
	 * caller does not have access to the mutable object stored internally.
	 * 
	 * @return the first matching entry, if a match exists on the query.
	 */
	@Override
	public T read(TableQuery<T> query) {
		List<T> results = readMultiple(query);
		if (results.size() > 0)
			return results.get(0);
		return null;
	}

	/**
	 * 
	 * This operation copies the entries before returning them, so that the
	 * caller does not have access to the mutable objects stored internally.
	 * 
	 * @return a list of all data elements that match the query.
	 */
	@Override
	public List<T> readMultiple(TableQuery<T> query) {
		ArrayList<T> ret = new ArrayList<T>(0);
		
		// An empty table answers without consulting the query.
		if (entries.size() == 0)
			return ret;
		
		IndexedMap<Object, Entry<T>> map = readMultipleEntries(query);
		List<Entry<T>> list = sortAndLimitValidEntries(query, map);

		ret.ensureCapacity(list.size());
		for (Entry<T> el : list)
			ret.add(el.getSpaceEntry());

		return ret;
	}

	/**
	 * 
	 * Matches the query and takes the first entry from the matched
	 * list.
	 * 
	 * @return the first matching entry, if a match exists on the query.
	 */
	@Override
	public T take(TableQuery<T> query) {
		IndexedMap<Object, Entry<T>> map = readMultipleEntries(query);

		List<Entry<T>> matches = sortAndLimitValidEntries(query, map);
		
		// The first live match is taken. setEntry sees the removed flag, deletes the entry from
		// the map and indexes, and advances the counter.
		for (Entry<T> m : matches) {
			if (m.isRemoved())
				continue;

			m.setRemoved(true);
			setEntry(m);
			return m.getSpaceEntry();

		}
		return null;
	}

	
	/**
	 * Matches the query and takes all entries from the matched
	 * list.
	 * 
	 * @return all matching entries, if a match exists on the query.
	 */
	@Override
	public List<T> takeMultiple(TableQuery<T> query) {
		ArrayList<T> ret = new ArrayList<T>(0);
		
		if (entries.size() == 0)
			return ret;

		IndexedMap<Object, Entry<T>> map = readMultipleEntries(query);

		List<Entry<T>> matches = sortAndLimitValidEntries(query, map);
		
		// Each match is deleted through setEntry, which uses one count per entry.
		for (Entry<T> m : matches) {
			if (m.isRemoved())
				continue;

			m.setRemoved(true);
			setEntry(m);
			ret.add(m.getSpaceEntry());
		}
		return ret;
	}

	/**
	 * Clears the map
	 */
	public void clear() {
		entries.clear();
		// The column indexes start empty again, like the map.
		for (int i = 0; i < indexedColumns.length; i++) {
			ColumnReferences<T> ixf = indexedColumns[i];
			if (ixf != null) {
				indexedColumns[i] = new ColumnReferences<T>(ixf.getPrimaryKeyGetter(), ixf.getFieldGetter());
			}
		}
		// The counter restarts, so later counts repeat ones handed out before the clear.
		updateCounter.set(BigInteger.ZERO);
	}

	
	/**
	 * This operation does not copy the entries before returning them, so that the
	 * caller has access to the mutable objects stored internally.
	 * 
	 * @return a map of all entries that match the query.
	 */
	IndexedMap<Object, Entry<T>> readMultipleEntries(TableQuery<T> query) {
		return query.getMatchingEntries(accessor, entries, indexedColumns);
	}
	
	
	/**
	 * Sorts (if necessary ) and limits the list of valid (non-removed) elements
	 * that were matched by the query.
	 */
	List<Entry<T>> sortAndLimitValidEntries(
	        TableQuery<T> query,
	        IndexedMap<Object, Entry<T>> map) {
		
		IndexedMap<Object, Entry<T>> validMap = 
			new IndexedMap<Object, Entry<T>>(
				accessor.getPrimaryKeyGetSetPair().getIndexType());

		// Removed entries are dropped before sortAndLimit, so a limit counts only live entries.
		for (Object key : map.keySet()) {
			Entry<T> localEntry = map.get(key);

			if (localEntry.isRemoved()) // shouldn't see these anyway
				continue;
			validMap.put(key, localEntry);
		}

		return query.sortAndLimit(accessor, validMap);

	}


	/**
	 * Updates the table with this container.
	 * Puts it in first if it's new.
	 * Does the move/update/delete in other cases.
	 */
	public void setEntry(Entry<T> container) {

		// Every stored change, including a removal, gets a fresh count.
		BigInteger nextCount = updateCounter.incrementAndGet();
		container.setUpdateCount(nextCount);

		if (container.isRemoved()) {
			remove(container);
		} else {
			move(container);
		}
	}
	
	
	/**
	 * Updates the table with this container, keeping its update count.
	 * Puts it in first if it's new.
	 * Does the move/update/delete in other cases.
	 */
	public void setFirstEntry(Entry<T> container) {
		
		// Unlike setEntry, this keeps the count already on the container and does not advance the
		// counter.
		if (container.isRemoved()) {
			remove(container);
		} else {
			move(container);
		}
	}


	/**
	 * 
	 * Moves an entry from a storage list (key) to the front,
	 * or inserts to the front of the list if old entry was null.
	 * 
	 * @param container
	 */
	protected void move(Entry<T> container) {
		Object key = container.getPrimaryKey();

		/*
		 * Store it in the main collection
		 */
		Entry<T> oldEntry = entries.put(key, container);

		for (int i = 0; i < indexedColumns.length; i++) {

			ColumnReferences<T> ixf = indexedColumns[i];
			if (ixf != null) {
				
				/*
				 * old entry is only used for updates
				 */
				Object oldObject = oldEntry == null ? null : oldEntry.getField(i);
				// For an insert the old value is null. moveKey takes the key from oldObject to the
				// new value.
				ixf.moveKey(key, oldObject, container.getField(i));
			}
		}

	}
	
	/**
	 * Deletes a key/value pair from the map completely.
	 */
	protected void remove(Entry<T> container) {
		remove(container, false);
	}
	

	/**
	 * Deletes a key/value pair from the map (or only marks it as removed)
	 * and from any referencing indexed collections.
	 */
	protected void remove(Entry<T> container, boolean markOnly) {

		Object id = container.getPrimaryKey();
		
		// A marked entry stays in the map, and readById and sortAndLimitValidEntries skip it.
		if (markOnly) {
			container.setRemoved(true);
			entries.put(id, container);
			
		} else {
			entries.remove(id);
		}

		for (int i = 0; i < indexedColumns.length; i++) {

			ColumnReferences<T> ixf = indexedColumns[i];
			if (ixf != null) {
				// Moving to null drops the key from the index for this field's value, in either
				// mode.
				ixf.moveKey(id, container.getField(i), null);
			}
		}

	}

	public IndexedSet<Object> keySet() {
		return entries.keySet();
	}

	@Override
	public T readById(Object primaryKey) {

		Entry<T> entry = entries.get(primaryKey);
		/*
		 * Handle the degenerate cases
		 */
		if (entry != null && !entry.isRemoved()) {
			return  entry.getSpaceEntry();
		}
		return null;
	}

	public T takeByIdAndRemove(Object primaryKey) {

		Entry<T> entry = entries.get(primaryKey);
		/*
		 * Handle the degenerate cases
		 */
		if (entry != null && !entry.isRemoved()) {
			// Deletes directly, without setEntry, so no update count is used.
			remove(entry, false);
			return entry.getSpaceEntry();
		}
		return null;
	}

	public List<T> takeMultipleAndRemove(TableQuery<T> query) {
		ArrayList<T> ret = new ArrayList<T>(0);
		
		if (entries.size() == 0)
			return ret;

		IndexedMap<Object, Entry<T>> map = readMultipleEntries(query);

		List<Entry<T>> matches = sortAndLimitValidEntries(query, map);
		
		for (Entry<T> m : matches) {
			if (m.isRemoved())
				continue;

			// Same direct deletion as takeByIdAndRemove. No update count is used.
			remove(m, false);
			ret.add(m.getSpaceEntry());
		}
		return ret;
	}
	
	
	/**
	 * Read a raw Entry for this key, or null, rather
	 * than a defensive copy of the data element.
	 * 
	 * Not for external callers.
	 */
    Entry<T> getEntry(Object primaryKey) {
		
    	// Null keys are refused here rather than passed to the map.
    	if (primaryKey==null) 
			throw new IllegalArgumentException("primary key is null");
		
		return entries.get(primaryKey);
	}


	public Accessor<T> getAccessor() {
		return accessor;
	}
	
	
	/**
	 * Convenience method for getting a replica of an object
	 * @param original object to copy
	 * @return a copy of the original object, or null if the original was.
	 */
	public T getObjectCopy(T original) {
		
		if (original == null)
			return null;
		
		// Starts from a blank object and sets each get/set pair in accessor order, passing each
		// value as the getter returns it.
		T ret = accessor.getBlankObject();
		List<GetSetPair<T>> getSet = accessor.getGetSetPairs();
		for (int i = 0;i<getSet.size();i++) {
			GetSetPair<T> getSetPair = getSet.get(i);
			
			getSetPair.set(ret, getSetPair.get(original));
		}
		
		return ret;
	}
	
	/**
	 * Convenience method for getting a replica of a list
	 * using getObjectCopy.
	 * @return a copy of the original list.
	 */
	public List<T> getObjectListCopy(List<T> original) {
		
		// A null list throws NullPointerException. Null elements stay null through getObjectCopy.
		ArrayList<T> ret = new ArrayList<T>(original.size());
		
		for (T t : original)
			ret.add(getObjectCopy(t));
		
		return ret;
	}

	@Override
	public CurrentTimeProvider getCurrentTimeProvider() {
		return currentTimeProvider;
	}
}
