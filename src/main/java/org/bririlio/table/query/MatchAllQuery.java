package org.bririlio.table.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bririlio.space.SimpleSpace;
import org.bririlio.table.Entry;
import org.bririlio.table.column.Accessor;
import org.bririlio.table.column.ColumnReferences;
import org.bririlio.table.column.IndexedMap;
import org.bririlio.util.UniqueId;

/**
 * A {@link TableQuery} subtype that matches any {@link Entry#getObject()}.
 *
 * @param <T>
 *            the type parameter
 */
public class MatchAllQuery<T> implements TableQuery<T> {
	final Class<T> tableClass;
	final UniqueId spaceId;
	final String id;

	/**
	 * Instantiates a new match all query.
	 *
	 * @param tableClass
	 *            the table class
	 */
	public MatchAllQuery(Class<T> tableClass) {
		this(tableClass, null);
	}

	/**
	 * spaceId may be null. When present it prefixes the id, so match-all queries on the same class
	 * in different spaces get distinct ids.
	 */
	public MatchAllQuery(Class<T> tableClass, UniqueId spaceId) {
		this.tableClass = tableClass;
		this.spaceId = spaceId;
		if (spaceId == null) {
			id = tableClass.getName() + ": MatchAllQuery";
		}
		else {
			id = spaceId.toString() + ": " + tableClass.getName() + ": MatchAllQuery";
		}
	}

	/**
	 * Gets the matching entries.
	 *
	 * @param entries
	 *            the entries
	 * @param indexedColumns
	 *            the indexed columns
	 * @return the matching entries
	 */
	@Override
	public IndexedMap<Object, Entry<T>> getMatchingEntries(Accessor<T> accessor, IndexedMap<Object, Entry<T>> entries,
			ColumnReferences<T>[] indexedColumns) {
		// Returns the given map itself rather than a copy, and ignores the indexes, because every
		// entry matches.
		return entries;

	}

	/**
	 * Sort and limit.
	 *
	 * @param entries
	 *            the entries
	 * @return the list
	 */
	@Override
	public List<Entry<T>> sortAndLimit(Accessor<T> accessor, IndexedMap<Object, Entry<T>> entries) {
		// An empty input returns an empty list without sorting. Otherwise all entries are ordered
		// by Entry's natural order and no limit is applied.
		ArrayList<Entry<T>> ret = new ArrayList<Entry<T>>(0);
		if (entries.size() == 0) {
			return ret;
		}
		ret.ensureCapacity(entries.size());
		ret.addAll(entries.values());
		Collections.sort(ret);
		return ret;
	}

	/**
	 * Gets the table class.
	 *
	 * @return the table class
	 */
	@Override
	public Class<T> getTableClass() {
		return tableClass;
	}

	/**
	 * Match.
	 *
	 * @param object
	 *            the object
	 * @return true, if successful
	 */
	@Override
	public boolean match(T object, Accessor<T> accessor) {
		// Any object matches, whatever its field values.
		return true;
	}

	/**
	 * Gets the id.
	 *
	 * @return the id
	 */
	@Override
	public String getId() {
		return id;
	}

	/**
	 * Setup.
	 */
	@Override
	public void prepareQuery(SimpleSpace space) {
	}

	/**
	 * Tear down.
	 */
	@Override
	public void finishQuery() {
	}

	@Override
	public UniqueId getSpaceId() {
		return spaceId;
	}
}
