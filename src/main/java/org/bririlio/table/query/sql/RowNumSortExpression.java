/*
 * Holds the ROWNUM limits and the optional sort comparator of a query, then applies them to
 * already filtered entries. `sortApply` optionally keeps one entry per distinct combination of
 * selected columns, sorts by the comparator or by natural order, and then slices by the limits.
 * Limits are stored one lower, as zero-based list indices, and the getters turn them back into
 * one-based ROWNUM values. Each limit and the comparator may be set once only; a second call
 * throws. The two format methods render the limits and the sort order as SQL text.
 */
package org.bririlio.table.query.sql;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.bririlio.table.Entry;
import org.bririlio.table.column.Accessor;
import org.bririlio.table.column.IndexedMap;
import org.bririlio.table.query.SqlFormat;

public class RowNumSortExpression<T> implements Serializable
{
	private static final long serialVersionUID = -5348440896112518581L;
	final Class<T> tableClass;
	Integer lowLimit  = null;
	Integer highLimit = null;
	EntryComparator<T> comparator = null;

	public RowNumSortExpression(Class<T> tableClass) {
		this.tableClass = tableClass;
	}

	public Integer getLowLimit() {
		if( lowLimit == null ) return null; 
		// Integer.MAX_VALUE is returned unchanged so adding one cannot overflow. Otherwise the
		// stored value is returned plus one, so `setLowLimit(3)` stores 2 and this returns 3.
		if( lowLimit == Integer.MAX_VALUE ) return Integer.MAX_VALUE;
		return lowLimit + 1;
	}

	/**
	 * The limit is stored one lower; {@link #getLowLimit()} adds the one back.
	 */
	public void setLowLimit( Integer lowLimit ) {
		if( this.lowLimit != null ) {
			throw new IllegalArgumentException("Duplicate Low Limit");
		}
		// A null argument fails here, because it is unboxed for the subtraction.
		this.lowLimit = lowLimit - 1;
	}

	public Integer getHighLimit() {
		if( highLimit == null ) return null; 
		if( highLimit == Integer.MAX_VALUE ) return Integer.MAX_VALUE;
		return highLimit + 1;
	}

	/**
	 * Stored one lower as an exclusive index bound. For example, ROWNUM < 6 stores 5, so list
	 * indices 0 to 4 can be returned.
	 */
	public void setHighLimit( Integer highLimit ) {
		if( this.highLimit != null ) {
			throw new IllegalArgumentException("Duplicate High Limit");
		}
		this.highLimit = highLimit - 1;
	}

	public EntryComparator<T> getComparator() {
		return comparator;
	}

	public void setComparator( EntryComparator<T> comparator ) {
		if( this.comparator != null ) {
			throw new IllegalArgumentException("Duplicate Sort Comparator");
		}
		this.comparator = comparator;
	}

	public List<Entry<T>> sortApply( Accessor<T> accessor, IndexedMap<Object, Entry<T>> entries, List<String> columnNames, boolean distinct )
	{
		// For ROWNUM >= 3 AND ROWNUM < 6, min is 2 and max is 5, so indices 2, 3 and 4 are
		// returned, which are rows 3 to 5 counted from one.
		int min = lowLimit  == null? 0                  : lowLimit;
		int max = highLimit == null? Integer.MAX_VALUE  : highLimit;
		// A low limit of 0 is stored as -1, so it is clamped here before being used as an index.
		if( min < 0 ) min = 0;

		ArrayList<Entry<T>> matches = new ArrayList<Entry<T>>( entries.size() );
		if( entries.size() == 0 ) return matches;
		
		// For DISTINCT, the TreeSet keeps one entry per group the column comparator treats as
		// equal, and the first one added wins. Without DISTINCT every entry stays.
		if( distinct && columnNames.size() > 0 ) {
			// Every column is compared ascending; this only decides which entries count as equal,
			// because the list is sorted again below.
			List<EntryComparator.Type> types = new LinkedList<EntryComparator.Type>();
			for( int i = 0; i < columnNames.size(); i++ ) {
				types.add( EntryComparator.Type.ASC );
			}
			EntryComparator<T> distinctComp = new EntryComparator<T>( tableClass, EntryComparator.Type.SKIP, columnNames, types, columnNames );
			SortedSet<Entry<T>> uniqueMap = new TreeSet<Entry<T>>( distinctComp );
			for( Entry<T> entry: entries.values() ) {
				uniqueMap.add( entry );
			}
			for( Entry<T> entry: uniqueMap ) {
				matches.add( entry );
			}
		}
		else {
			for( Entry<T> entry: entries.values() ) {
				matches.add( entry );
			}			
		}

		// Without a comparator the entries' natural ordering decides the row order that the limits
		// slice.
		if( comparator == null ) {
			Collections.sort( matches );
		}
		else {
			Collections.sort( matches, comparator );
		}

		ArrayList<Entry<T>> ret = new ArrayList<Entry<T>>( matches.size() );
		int index = min;
		// Stops at the high bound or at the end of the list, whichever comes first; a min past the
		// end gives an empty result.
		while( index < max && matches.size() > index ) {
			Entry<T> entry = matches.get( index );
			ret.add( entry );
			index++;
		}
		return ret;
	}
	
	public boolean hasLimits() {
		return lowLimit != null || highLimit != null;  
	}

	/**
	 * The BRIRILIO format renders, for example, ROWNUM >= 3 AND ROWNUM < 6. GigaSpaces formats
	 * with both limits use an inclusive range, so the same limits become ROWNUM ( 3, 5 ). Any
	 * other format throws.
	 */
	public String formatRowNumString( SqlFormat format )
	{
		StringBuffer ret = new StringBuffer();

		if( format == SqlFormat.BRIRILIO ) {
			if( getLowLimit() != null ) {
				ret.append( "ROWNUM >= " );
				ret.append( ""+ getLowLimit() );
			}
			if( getHighLimit() != null ) {
				if( ret.length() != 0 ) ret.append( " AND " );
				ret.append( "ROWNUM < " );
				ret.append( ""+ getHighLimit() );
			}
		} else if( format == SqlFormat.GIGASPACES || format == SqlFormat.GIGASPACES_LITERAL ) {
			if( getLowLimit() != null && getHighLimit() != null ) {
				int from = getLowLimit();
				int to   = getHighLimit() - 1;
				ret.append( "ROWNUM ( " + from + ", " + to + " )" );
					
			} else {
				if( lowLimit != null ) {
					ret.append( "ROWNUM >= " );
					ret.append( ""+ getLowLimit() );
				}
				if( highLimit != null ) {
					ret.append( "ROWNUM < " );
					ret.append( ""+ getHighLimit() );
				}
			}
		} else {
			throw new IllegalArgumentException( "Format Not Supported: " + format );
		}
		return ret.toString();
	}
	
	public String formatCmpString( SqlFormat format )
	{
		if( comparator != null ) {
			// Rendering of the sort order is delegated to the comparator, and without a comparator
			// the result is an empty string.
			return comparator.constructSqlString( format );
		}
		return "";
	}
}
