/*
 * Orders table entries by a list of columns, each ascending, descending or skipped, and writes the
 * same order as an SQL ORDER BY clause. The constructor turns each column name into a getter once,
 * so compare reads fields by position, and the three arrays share that position. Columns are tried
 * in list order and the first nonzero result wins. If every column ties, the update counts decide,
 * unless sortByUpdateTime is SKIP.
 */
package org.bririlio.table.query.sql;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

import org.bririlio.table.Entry;
import org.bririlio.table.column.Accessor;
import org.bririlio.table.column.GetSetPair;
import org.bririlio.table.query.SqlFormat;
import org.bririlio.util.PojoUtil;

/**
 * Compare two entries
 * @param <T>
 */
public class EntryComparator<T> implements Comparator<Entry<T>>, Serializable {
	private static final long serialVersionUID = -1558132359899475455L;
	final Class<T> tableClass;
	/**
	 * One getter per sort column, in list order; types[i] and columnEscList[i] describe the same
	 * column, so both lists must be at least as long as the column list.
	 */
	final GetSetPair<T>[] getSetPairs;
	final String[] columnEscList;
	final Type[] types;
	final Type sortByUpdateTime;

	public static enum Type {
		ASC(true),
		DESC(false),
		SKIP(false);

		final boolean ascending;

		Type(boolean ascending) {
			this.ascending = ascending;
		}

		public boolean getAscending() {
			return ascending;
		}
	}

	public EntryComparator(Class<T> tableClass, Type sortByUpdateTime, List<String> columnList, List<Type> types, List<String> columnListEsc) {
		this.sortByUpdateTime = sortByUpdateTime;
		this.tableClass = tableClass;
		this.types = types.toArray(new Type[types.size()]);
		this.columnEscList = columnListEsc.toArray(new String[columnListEsc.size()]);

		@SuppressWarnings("unchecked")
		GetSetPair<T>[] tmp = new GetSetPair[columnList.size()];
		this.getSetPairs = tmp;

		Accessor<T> accessor = PojoUtil.getUnannotateAccessor(tableClass);
		int i = 0;
		for(String column :columnList) {
			GetSetPair<T> getSetPair = accessor.getGetSetPair(column);
			if(getSetPair == null) {
				throw new IllegalArgumentException("Field Not Found: " + column);
			}

			getSetPairs[i++] = getSetPair;
		}
	}

	/* (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	@Override
	public int compare(Entry<T> o1, Entry<T> o2) {
		for(int i = 0; i < getSetPairs.length; i++) {
			if(types[i] == Type.SKIP) {
				continue;
			}

			boolean ascending = (types[i] == Type.ASC);
			int ret = compareField(o1, o2, i, ascending);

			if(ret != 0) {
				return ret;
			}
		}

		if(sortByUpdateTime == Type.SKIP) {
			return 0;
		}

		// Breaks ties on every sorted column: update counts 3 and 5 give a negative result under
		// ASC and a positive one under DESC.
		int ret = o1.getUpdateCount().compareTo(o2.getUpdateCount());
		return sortByUpdateTime == Type.ASC ? ret : -ret;
	}

	private int compareField(Entry<T> o1, Entry<T> o2, int index, boolean ascending) {
		Object field1 = getSetPairs[index].get(o1.getSpaceEntry());
		Object field2 = getSetPairs[index].get(o2.getSpaceEntry());

		if(field1 == null && field2 == null) {
			return 0;
		}

		// Nulls rank below every value, so they come first when ascending and last when
		// descending.
		if(field1 == null) {
			return ascending ? -1 : 1;
		}

		if(field2 == null) {
			return ascending ? 1 : -1;
		}

		int ret;
		if(field1 instanceof Comparable<?>) {
			@SuppressWarnings("unchecked")
			Comparable<Object> comp1 = (Comparable<Object>)field1;

			ret = comp1.compareTo(field2);
		} else {
			// Values that are not Comparable are compared as text, so a value printing "10" sorts
			// before one printing "9".
			ret = field1.toString().compareTo(field2.toString());
		}

		return ascending ? ret : -ret;
	}

	public String constructSqlString(SqlFormat format) {
		StringBuffer ret = new StringBuffer();
		ret.append("ORDER BY ");

		String comma = "";

		for(int i = 0; i < getSetPairs.length; i++) {
			if(types[i] == Type.SKIP) {
				continue;
			}

			GetSetPair<T> gs = getSetPairs[i];
			ret.append(comma);
			// comma turns to ", " after the first kept column, so it also records whether anything
			// was written; name ASC and age DESC with a double-quote escape give ORDER BY "name",
			// "age" DESC.
			comma = ", ";

			String esc = columnEscList[i];
			if(format == SqlFormat.GIGASPACES) {
				esc = "`";
			}
			ret.append(esc); ret.append(gs.getName()); ret.append(esc);

			if(types[i] == Type.DESC) {
				ret.append(" DESC");
			}
		}

		// With no sort columns, or only SKIP ones, the result is an empty string, so the caller
		// appends nothing.
		if(comma.length() == 0) {
			return "";
		}

		return ret.toString();
	}
}
