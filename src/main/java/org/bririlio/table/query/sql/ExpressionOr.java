/*
 * Combines two sub-expressions with OR. `apply` unions the entries each side selects from the same
 * input, `match` short-circuits on the left side, and `formatSqlQuery` joins both renderings. It
 * wraps them in parentheses only when `setNeedsBracket(true)` has been called.
 */
package org.bririlio.table.query.sql;

import org.bririlio.table.Entry;
import org.bririlio.table.column.Accessor;
import org.bririlio.table.column.ColumnReferences;
import org.bririlio.table.column.IndexedMap;
import org.bririlio.table.query.SqlFormat;

public class ExpressionOr<T> implements Expression<T>
{
	private static final long serialVersionUID = -1435528585171213537L;

	Expression<T> left;
	Expression<T> right;

    boolean needsBracket      = false;

	@Override
	public void setNeedsBracket(boolean needsBracket) { this.needsBracket = needsBracket; }
    
	public ExpressionOr( Expression<T> left, Expression<T> right ) {
		this.left = left;
		this.right = right;
	}
	
	@Override
	public IndexedMap<Object, Entry<T>> apply( Accessor<T> accessor, IndexedMap<Object, Entry<T>> entries, ColumnReferences<T> [] indexedColumns, InnerSelectContext<?> innerSelectContext )
	{
		IndexedMap<Object, Entry<T>> lmap = left.apply( accessor, entries, indexedColumns, innerSelectContext );
		IndexedMap<Object, Entry<T>> result = right.apply( accessor, entries, indexedColumns, innerSelectContext );
		// The map returned by the right side is modified in place. A key selected by both sides
		// appears once, holding the left side's entry.
		result.putAll( lmap );
		return result;
	}
	
	@Override
	public boolean match( T object, Accessor<T> accessor )
	{
		return left.match( object, accessor ) || right.match( object, accessor );
	}
	
	@Override
	public String formatSqlQuery( SqlFormat format ) {
		String leftBracket  = needsBracket? "( " : "";
		String rightBracket = needsBracket? " )" : "";
		return leftBracket + left.formatSqlQuery( format ) + " OR " + right.formatSqlQuery( format ) + rightBracket;
	}
}
