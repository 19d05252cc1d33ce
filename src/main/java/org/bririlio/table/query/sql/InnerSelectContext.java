/*
 * Holds per-query state for evaluating inner selects: the space to query, the outer table class
 * and an optional entries map. `putInnerSelect` runs an inner select against the space and caches
 * the set of its single column's non-null values under the select's id. `ExpressionIn.apply` later
 * fetches that set through `get`, so each inner select must be put before the outer expression is
 * applied.
 */
package org.bririlio.table.query.sql;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bririlio.annotation.IndexType;
import org.bririlio.space.SimpleSpace;
import org.bririlio.table.Entry;
import org.bririlio.table.SimpleTable;
import org.bririlio.table.column.Accessor;
import org.bririlio.table.column.GetSetPair;
import org.bririlio.table.column.IndexedMap;
import org.bririlio.table.column.IndexedSet;
import org.bririlio.table.query.SimpleSqlQuery;

/**
 * Stack of the data that must be set at  initialization before
 * recursion over the linked expression list of an sql query
 */
public class InnerSelectContext<T>
{
	private SimpleSpace                        space;
	private Class<T>                           queryTableClass;
	private IndexedMap<Object, Entry<T>>       entries;

	private Map<String, IndexedSet<Object>>    selectCache = new HashMap<String, IndexedSet<Object>>();

	public InnerSelectContext( SimpleSpace space, Class<T> queryTableClass) {
		this.space = space;
		this.queryTableClass = queryTableClass;		
	}
	
	public IndexedMap<Object, Entry<T>> getEntries() {
		return entries;
	}
	public void setEntries(IndexedMap<Object, Entry<T>> entries) {
		this.entries = entries;
	}

	public Class<?> getQueryTableClass() {
		return queryTableClass;
	}
	
	public SimpleSpace  getSpace() {
		return space;
	}
	
	/**
	 * Running the same select id again replaces the cached set.
	 */
	public void putInnerSelect(Select<?> select) {
		IndexedSet<Object> value = performInnerSelect( select );
		selectCache.put( select.getId(), value );
	}
	
	/**
	 * Returns null for an id that was never put.
	 */
	public IndexedSet<Object> get(String id) {
		return selectCache.get( id );
	}
	
	@SuppressWarnings("unchecked")
	private IndexedSet<Object> performInnerSelect(Select<?> innerSelect)
	{
		// Only non-top-level selects with exactly one column are accepted.
		if( innerSelect.isTopLevel() ) throw new IllegalArgumentException("Inner Select Expected");
		if( innerSelect.getColumnNames().size() != 1 ) throw new IllegalArgumentException("Inner Select Column Name Expected");
		SimpleSqlQuery sql = new SimpleSqlQuery( innerSelect );
		List<?> list = space.readMultiple( sql );
		return addAll(sql.getId(), innerSelect.getColumnNames().get( 0 ), list);
	}

	private <IT> IndexedSet<Object> addAll(String id, String columnName, List<IT> list) {
		// No results, or no table for the result class, yields an empty HASHED set.
		if( list.size() == 0 ) {
			return new IndexedSet<Object>( IndexType.HASHED );
		}
		// The table and accessor are chosen from the first result's class and then used for every
		// element of the list.
		SimpleTable<IT> table = (SimpleTable<IT>)space.getMap( list.get(0).getClass(), false );
		if( table == null ) {
			return new IndexedSet<Object>( IndexType.HASHED );
		}
		
		Accessor<IT> accessor = table.getAccessor();
		GetSetPair<IT> pair = accessor.getGetSetPair( columnName );
		IndexType type = null;
		// When the column declares no index type, a Comparable return type gives a SORTED set and
		// any other type gives a HASHED set.
		if( pair.getIndexType() == null ) {
			type = Comparable.class.isAssignableFrom( pair.getReturnType() )? IndexType.SORTED : IndexType.HASHED;
		}
		else {
			type = pair.getIndexType();
		}
		IndexedSet<Object> retSet = new IndexedSet<Object>( type );
		for( IT target: list ) {
			Object field = pair.get( target );
			// Null column values are dropped, so the set never contains null.
			if( field == null ) continue;
			retSet.add( field );
		}
		return retSet;
	}
}
