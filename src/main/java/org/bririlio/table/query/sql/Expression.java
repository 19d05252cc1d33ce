package org.bririlio.table.query.sql;

import java.io.Serializable;

import org.bririlio.table.Entry;
import org.bririlio.table.column.Accessor;
import org.bririlio.table.column.ColumnReferences;
import org.bririlio.table.column.IndexedMap;
import org.bririlio.table.query.SqlFormat;

/**
 * Represents a node in the parsed where clause
 * @param <T>
 */
public interface Expression<T> extends Serializable {

	/**
	 * Returns a new map holding the subset of entries that satisfy this node. indexedColumns is
	 * indexed by column position and has null where a column has no index.
	 */
	public IndexedMap<Object, Entry<T>> apply(Accessor<T> tableAccessor,
			IndexedMap<Object, Entry<T>> entries, ColumnReferences<T>[] indexedColumns,
			InnerSelectContext<?> innerSelectContext);

	/**
	 * Tests a single object against this node without using any index.
	 */
	public boolean match(T object, Accessor<T> accessor);

	/**
	 * @param needsBracket Set whether to add brackets if there are multiple and/or clauses
	 */
	public void setNeedsBracket(boolean needsBracket);

	/**
	 * @param format
	 * @return Format the query to work for the specified format
	 */
	public String formatSqlQuery(SqlFormat format);
}
