package org.bririlio.table.query;

import java.util.List;

import org.bririlio.space.SimpleSpace;
import org.bririlio.table.Entry;
import org.bririlio.table.column.Accessor;
import org.bririlio.table.column.ColumnReferences;
import org.bririlio.table.column.IndexedMap;
import org.bririlio.util.UniqueId;

/**
 * A strategy interface for filtering {@link Entry#getObject()} and returning matches of a given
 * {@link Class}.
 *
 * @param <T>
 *            the type parameter
 */
public interface TableQuery<T> {
	/**
	 * Null when the query is not bound to one space. Implementations fold a non-null id into getId
	 * so equal queries on different spaces stay distinct.
	 */
	public UniqueId getSpaceId();

	/**
	 * Gets the matching entries.
	 *
	 * @param entries
	 *            Input set of {@link Entry} objects of type <code>T</code>.
	 * @param indexedColumns
	 *            the indexed columns
	 * @return An {@link IndexedMap} containing {@link Entry} objects as values. This is the
	 *         filtering part of a filtering plus ordering query.
	 */
	public IndexedMap<Object, Entry<T>> getMatchingEntries(Accessor<T> accessor, IndexedMap<Object, Entry<T>> entries,
			ColumnReferences<T>[] indexedColumns);

	/**
	 * Sort a filtered collection of {@link Entry} objects of type <code>T</code> and possibly apply
	 * a limit to its size.
	 *
	 * @param entries
	 *            Input is an {@link IndexedMap} of {@link Entry} objects. This is the ordering plus
	 *            optional size limitation part of filtering plus ordering query.
	 * @return A {@link List} of the matching objects of type <code>T</code>
	 */
	public List<Entry<T>> sortAndLimit(Accessor<T> accessor, IndexedMap<Object, Entry<T>> entries);

	/**
	 * Check if the object matches this query.
	 * 
	 * @param object
	 *            the object
	 * @return true, if the object matches
	 */
	public boolean match(T object, Accessor<T> accessor);

	/**
	 * Gets the class.
	 *
	 * @return the class
	 */
	public Class<T> getTableClass();

	/**
	 * Setup.
	 */
	public void prepareQuery(SimpleSpace space);

	/**
	 * Tear down.
	 */
	public void finishQuery();

	/**
	 * Will differentiate distributed spaces or tables residing in the same non-cluster/non-embedded
	 * space.
	 *
	 * @return the id
	 */
	String getId();

}
