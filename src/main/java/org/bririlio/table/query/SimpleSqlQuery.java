package org.bririlio.table.query;

import java.util.List;

import org.bririlio.space.SimpleSpace;
import org.bririlio.table.Entry;
import org.bririlio.table.column.Accessor;
import org.bririlio.table.column.ColumnReferences;
import org.bririlio.table.column.IndexedMap;
import org.bririlio.table.query.sql.Select;
import org.bririlio.table.query.sql.SimpleSqlBuilder;
import org.bririlio.util.UniqueId;

/**
 * This is the simplest of SQL clauses, backed by a {@link Select}.
 * 
 * See {@link Select} for the supported SQL subset.
 *
 * @param <T>
 *            the type parameter
 */
public class SimpleSqlQuery<T> implements TableQuery<T> {
	private final Class<T> tableClass;
	private final String queryString;
	private final Select<T> select;
	private final UniqueId spaceId;
	private final String qid;

	/**
	 * Instantiates a new query.
	 *
	 * @param queryString
	 *            the query string
	 */
	private SimpleSqlQuery(String queryString) {
		// No table class is passed, so the class comes only from what the builder resolves from
		// the query text.
		this(queryString, null);
	}

	/**
	 * Instantiates a new query.
	 *
	 * @param queryString
	 *            the query string
	 * @param tableClass
	 *            the table class
	 */
	public SimpleSqlQuery(String queryString, Class<T> tableClass) {
		this(queryString, tableClass, null);
	}

	public SimpleSqlQuery(String queryString, Class<T> tableClass, UniqueId spaceId) {
		this.queryString = queryString;
		// SELECT a FROM b WHERE c > 3
		SimpleSqlBuilder<T> builder = new SimpleSqlBuilder<T>(queryString, tableClass);
		// The table class is taken from the built Select, not from the argument, so the two always
		// agree.
		this.select = builder.getSelect();
		this.tableClass = select.getTableClass();
		this.spaceId = spaceId;
		if (spaceId == null) {
			this.qid = queryString;
		}
		else {
			this.qid = spaceId.toString() + ": " + queryString;
		}
	}

	/**
	 * Builds the.
	 *
	 * @param queryString
	 *            the query string
	 * @return the query
	 */
	public static <T> SimpleSqlQuery<T> build(String queryString) {
		return new SimpleSqlQuery<T>(queryString);
	}

	/**
	 * Instantiates a new query.
	 *
	 * @param select
	 *            the select
	 */
	public SimpleSqlQuery(Select<T> select) {
		this(select, null);
	}

	public SimpleSqlQuery(Select<T> select, UniqueId spaceId) {
		this.select = select;
		// The Select's id stands in for the query text, so toString and getId report it.
		this.queryString = select.getId();
		this.tableClass = select.getTableClass();
		this.spaceId = spaceId;
		if (spaceId == null) {
			this.qid = queryString;
		}
		else {
			this.qid = spaceId.toString() + ": " + queryString;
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
		// Filtering, index use and ordering are all delegated to the Select. This class only adds
		// the space-aware id.
		return select.apply(accessor, entries, indexedColumns);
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
		return select.sortAndLimit(accessor, entries);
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
		return select.match(object, accessor);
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
	 * To string.
	 *
	 * @return the string
	 */
	@Override
	public String toString() {
		return queryString;
	}

	/**
	 * Will differentiate distributed spaces or tables residing in the same non-cluster/non-embedded
	 * space.
	 */
	@Override
	public String getId() {
		// Uses the same format as qid: the query text alone, or the space id plus ": " before it.
		// Identical text run against two spaces therefore gets two ids.
		if (spaceId == null) {
			return queryString;
		}
		return spaceId.toString() + ": " + queryString;
	}

	@Override
	public void prepareQuery(SimpleSpace space) {
		// Binds the Select to this space for inner selects. finishQuery must follow to clear the
		// binding.
		select.setInnerSelectContext(space);
	}

	@Override
	public void finishQuery() {
		select.clearInnerSelectContext();
	}

	/**
	 * Formats the query in the given SQL variant.
	 *
	 * @return the string
	 */
	public String formatSqlQuery(SqlFormat format) {
		return select.formatSqlQuery(format);
	}

	@Override
	public UniqueId getSpaceId() {
		return spaceId;
	}

}
