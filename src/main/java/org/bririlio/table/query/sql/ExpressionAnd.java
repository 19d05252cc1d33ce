/*
 * AND node of the where clause tree: apply filters the entry map through the left child and passes
 * what survives to the right child, and match needs both children to match one object. When
 * needsBracket is set, its SQL text is wrapped in parentheses.
 */
package org.bririlio.table.query.sql;

import org.bririlio.table.Entry;
import org.bririlio.table.column.Accessor;
import org.bririlio.table.column.ColumnReferences;
import org.bririlio.table.column.IndexedMap;
import org.bririlio.table.query.SqlFormat;

/**
 * A where clause representing an AND
 * @param <T>
 */
public class ExpressionAnd<T> implements Expression<T> {
	private static final long serialVersionUID = 116424891769864966L;
	Expression<T> left;
	Expression<T> right;

	boolean needsBracket = false;

	@Override
	public void setNeedsBracket(boolean needsBracket) {
		this.needsBracket = needsBracket;
	}

	public ExpressionAnd(Expression<T> left, Expression<T> right) {
		this.left = left;
		this.right = right;
	}

	@Override
	public IndexedMap<Object, Entry<T>> apply(Accessor<T> accessor,
			IndexedMap<Object, Entry<T>> entries, ColumnReferences<T>[] indexedColumns, InnerSelectContext<?> innerSelectContext) {
		IndexedMap<Object, Entry<T>> lmap = left.apply(accessor, entries, indexedColumns, innerSelectContext);
		// The right side scans only the entries the left side kept, so a more selective left side
		// makes the second pass smaller.
		IndexedMap<Object, Entry<T>> result = right.apply(accessor, lmap, indexedColumns, innerSelectContext);

		return result;
	}

	@Override
	public boolean match(T object, Accessor<T> accessor) {
		// && stops early, so the right side is not checked when the left fails.
		return left.match(object, accessor) && right.match(object, accessor);
	}

	@Override
	public String formatSqlQuery(SqlFormat format) {
		String leftBracket = needsBracket ? "( " : "";
		String rightBracket = needsBracket ? " )" : "";

		return leftBracket +
			left.formatSqlQuery(format) +
			" AND " +
			right.formatSqlQuery(format) +
			rightBracket;
	}
}
