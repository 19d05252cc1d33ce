/*
 * Represents an SQL condition `column [NOT] IN (...)` over a table of `T` entries, whose values
 * come either from a literal list or from an inner select. The constructor checks the column
 * exists. Then either `setLiteralColumnValues` or `setInnerSelect` must be called before the
 * expression is applied, matched or rendered. `apply` filters a map of entries by primary key,
 * through the column's index when one is present and by a full scan otherwise. Inner select
 * results are read from an `InnerSelectContext` under the select's id, so the context must already
 * hold them.
 */
package org.bririlio.table.query.sql;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.bririlio.annotation.IndexType;
import org.bririlio.table.Entry;
import org.bririlio.table.column.Accessor;
import org.bririlio.table.column.ColumnReferences;
import org.bririlio.table.column.GetSetPair;
import org.bririlio.table.column.IndexedMap;
import org.bririlio.table.column.IndexedSet;
import org.bririlio.table.query.SqlFormat;
import org.bririlio.util.PojoUtil;

public class ExpressionIn<T> implements Expression<T>
{
	private static final long serialVersionUID = 116424891769864966L;
	final Class<T> tableClass;
	final Class<?> columnClass;
	final String    columnName;
	final String    columnEsc;
	final boolean   notIn;
	
	List<String> columnValuesString;
	List<Object> columnValues;
	LiteralValueType columnType;
	Select<T> innerSelect;
	String innerColumnName;

	boolean needsBracket         = false;

	@Override
	public void setNeedsBracket(boolean needsBracket) { this.needsBracket = needsBracket; }
	
	/**
	 * Shorthand for a plain IN condition, with `notIn` set to false.
	 */
	public ExpressionIn(Class<T> tableClass, String columnName, String columnEsc) { this( tableClass, columnName, false, columnEsc ); } 
	public ExpressionIn(Class<T> tableClass, String columnName, boolean notIn, String columnEsc)
	{
		this.tableClass = tableClass;
		this.columnName = columnName;
		this.columnEsc  = columnEsc;
		// An unknown column fails here with IllegalArgumentException, so no expression is ever
		// built for a column that has no getter.
		Accessor<T> accessor = PojoUtil.getUnannotateAccessor( tableClass );
		GetSetPair<T> getter = accessor.getGetSetPair( columnName );
		if( getter == null ) {
			throw new IllegalArgumentException( "Unkown Column: " + columnName ); 
		}
		this.columnClass = PojoUtil.getColumnClass( tableClass, columnName );
		this.notIn       = notIn;
	}
	
	/**
	 * Keeps two parallel lists in the same order: the raw strings for `formatSqlQuery`, and the
	 * values converted to the column's class for matching.
	 */
	public void setLiteralColumnValues( List<String> columnValuesString, LiteralValueType columnType )
	{
		this.columnType = columnType;
		this.columnValues = new LinkedList<Object>();
		this.columnValuesString = new LinkedList<String>();
		this.columnValuesString.addAll( columnValuesString );
		for( String value: columnValuesString ) {
			Object columnObject = Util.createColumnObject( value, columnClass, columnType );
			columnValues.add( columnObject );
		}
	}

	public void setInnerSelect( Select<T> innerSelect )
	{
		this.innerSelect = innerSelect;
		// Only the first column name of the inner select is used; its values are the set tested
		// against.
		this.innerColumnName = innerSelect.getColumnNames().get(0);
	}

	@SuppressWarnings("unchecked")
	@Override
	public IndexedMap<Object, Entry<T>> apply( Accessor<T> accessor, IndexedMap<Object, Entry<T>> entries, ColumnReferences<T> [] indexedColumns, InnerSelectContext<?> innerSelectContext )
	{
		// An inner select takes precedence over any literal values that were also set.
		if( innerSelect != null ) {

			if( innerSelectContext == null ) {
				throw new IllegalArgumentException( "Inner Select Without a Space" );
			}
			if( innerSelectContext.getSpace() == null ) {
				throw new IllegalArgumentException( "No Space Found for " + tableClass.getName() );
			} 
			
			// The result is looked up by the select's id, so `InnerSelectContext.putInnerSelect`
			// must have run for this select first; a missing result is an error rather than an
			// empty set.
			IndexedSet<Object> res = innerSelectContext.get( innerSelect.getId() );
			if( res == null ) {
				throw new IllegalArgumentException( "Internal InnerSelect Stack Initialization Error" );
			}
			return applyInternal( accessor, entries, indexedColumns, res.getUnderlyingSet() );
		}
		return applyInternal( accessor, entries, indexedColumns, columnValues );
	}
	
	/**
	 * Collects matching primary keys first, then maps them back to entries, so the result uses the
	 * same keys and order type as the primary key.
	 */
	private IndexedMap<Object, Entry<T>> applyInternal( Accessor<T> accessor, IndexedMap<Object, Entry<T>> entries, ColumnReferences<T> [] indexedColumns, Collection<Object> values )
	{
		IndexedSet<Object> retKeys = new IndexedSet<Object>( accessor.getPrimaryKeyGetSetPair().getIndexType() );
		GetSetPair<T> pair = accessor.getGetSetPair( columnName );
		// The index array is addressed by the column's position, and a null slot means the column
		// has no index, so the code falls back to scanning every entry.
		ColumnReferences<T> inf = indexedColumns[pair.getIndex()];
		// NOT IN starts from every key and removes matches, while IN starts empty and adds them.
		if( notIn ) {
			for( Object key: entries.keySet() ) {
				retKeys.add( key );
			}
		} 
		if( inf != null ) {
			for( Object value: values ) {
				IndexedSet<Object> matching = inf.getMatchingKeys( value );
				if( notIn ) {
					// NOT IN INDEXED
					retKeys.removeAll( matching );
				} else {
					retKeys.addAll( matching );
				}
			}
		} else {
			// A null column value never matches, so for NOT IN that entry keeps its key, and for
			// IN it is left out.
			for( Entry<T> entry: entries.values() ) {
				boolean contains = listContainsObject( pair, entry.getSpaceEntry(), values );
				if( contains ) {
					if( notIn ) {
						retKeys.remove( entry.getPrimaryKey() );
					} else {
						retKeys.add( entry.getPrimaryKey() );
					}
				}				
			}
		}
		IndexedMap<Object, Entry<T>> retMap = new IndexedMap<Object, Entry<T>>( accessor.getPrimaryKeyGetSetPair().getIndexType() );
		for( Object key : retKeys ) {
			Entry<T> entry = entries.get( key );
			// A key with no entry in `entries` is skipped, so the result never holds more than the
			// input.
			if( entry == null ) continue;
			retMap.put( key, entry );
		}		
		return retMap;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean match( T object, Accessor<T> accessor )
	{
		// An inner select needs the context that `apply` receives, so per-object matching reports
		// false for it.
		if( innerSelect != null ) return false;

		GetSetPair<T> pair = accessor.getGetSetPair( columnName );
		boolean cont = listContainsObject( pair, object, columnValues );
		// XOR turns containment into the final answer. For example, contained true with notIn true
		// gives false, and not contained with notIn true gives true.
		return cont ^ notIn;
	}
	
	@SuppressWarnings("unchecked")
	private boolean listContainsObject( GetSetPair<T> pair, T object, Collection<Object> values )	{
		Object value = pair.get( object );
		if( value == null ) return false;
		for( Object literalValue: values ) {
			
			if( pair.getIndexType() != IndexType.HASHED && literalValue instanceof Comparable ) {
				Comparable c0 = (Comparable<?>) value;
				Comparable c1 = (Comparable<?>) literalValue;
				if( c0.compareTo( c1 ) == 0 ) return true;
				continue;
			}
			if( value.equals( literalValue ) ) return true;
		}
		return false;
	}

	@Override
	public String formatSqlQuery( SqlFormat format )
	{
		StringBuffer ret = new StringBuffer();
		String esc = columnEsc;
		// GigaSpaces output always escapes the column with backticks, whatever escape was given at
		// construction. For example, column age with NUMBER values 1 and 2 under NOT IN renders as
		// `age` NOT IN ( 1, 2 ).
		if( format == SqlFormat.GIGASPACES ) esc = "`";
		ret.append( esc );
		ret.append( columnName );
		ret.append( esc );
		ret.append( " ");
		if( notIn ) ret.append( "NOT " );
		ret.append( "IN " );
		if( innerSelect != null ) {
			// The inner select is rendered recursively in the same format and wrapped in
			// parentheses.
			ret.append( "( " + innerSelect.formatSqlQuery( format ) + " )" );
			return ret.toString();
		}
		ret.append( "( " );
		// The separator is empty before the first value and becomes ", " afterwards.
		String comma = "";
		for( String s: columnValuesString ) {
			ret.append( comma );
			if( columnType == LiteralValueType.STRING ) {
				ret.append( Util.quote( s ) );
			}
			else {
				ret.append( s );
			}
			comma = ", ";
		}
		ret.append( " )" );
		return ret.toString();
	}
}
