/*
 * Compares one column with a literal that is parsed when the object is built, and either filters a
 * map of entries (apply) or tests a single object (match). The constructor checks that the column
 * exists and converts the literal to the column's class through Util.createColumnObject; the null
 * tests keep the raw text instead. apply builds a new map keyed by primary key: EQ and NOT_EQ use
 * the column's index when indexedColumns has one, and every other operator scans all entries.
 * formatSqlQuery writes the comparison back out as SQL text.
 */
package org.bririlio.table.query.sql;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bririlio.table.Entry;
import org.bririlio.table.column.Accessor;
import org.bririlio.table.column.ColumnReferences;
import org.bririlio.table.column.GetSetPair;
import org.bririlio.table.column.IndexedMap;
import org.bririlio.table.column.IndexedSet;
import org.bririlio.table.query.SqlFormat;
import org.bririlio.util.PojoUtil;

/**
 * Represents a comparison (=, >, <, etc)
 * @param <T>
 */
public class ExpressionBoolean<T> implements Expression<T> {
	private static final long serialVersionUID = 1L;
	final Class<T> tableClass;
	final Class<?> columnClass;
	final String columnName;
	final OperatorType operator;
	final LiteralValueType type;
	final String value;
	/**
	 * The literal in the column's own type, passed to equals and compare; for IS_NULL and
	 * IS_NOT_NULL it is the raw value text.
	 */
	final Object columnObject;
	final String columnEsc;

	boolean needsBracket = false;

	@Override
	public void setNeedsBracket(boolean needsBracket) {
		this.needsBracket = needsBracket;
	}

	public ExpressionBoolean(Class<T> tableClass, OperatorType operator, String columnName, LiteralValueType type, String value, String columnEsc) {
		this.tableClass = tableClass;
		this.columnEsc = columnEsc;

		Accessor<T> accessor = PojoUtil.getUnannotateAccessor(tableClass);
		GetSetPair<T> getter = accessor.getGetSetPair(columnName);
		if(getter == null) {
			throw new IllegalArgumentException("Unkown Column: " + columnName);
		}

		columnClass = PojoUtil.getColumnClass(tableClass, columnName);

		this.operator = operator;
		this.columnName = columnName;
		this.value = value;
		this.type = type;

		if(columnClass == null) {
			throw new IllegalArgumentException("Unkown Column");
		}

		// Null tests have no literal to convert, so conversion is skipped for them.
		if(operator == OperatorType.IS_NULL || operator == OperatorType.IS_NOT_NULL) {
			columnObject = value;
		} else {
			columnObject = Util.createColumnObject(value, columnClass, type);
		}
	}

	@Override
	public IndexedMap<Object, Entry<T>> apply(
			Accessor<T> accessor,
			IndexedMap<Object, Entry<T>> entries,
			ColumnReferences<T>[] indexedColumns, InnerSelectContext<?> innerSelectContext) {
		// The result map uses the primary key's index type, so its keys match those of the input
		// map.
		IndexedMap<Object, Entry<T>> retMap = new IndexedMap<Object, Entry<T>>(accessor.getPrimaryKeyGetSetPair().getIndexType());
		GetSetPair<T> getSetPair = accessor.getGetSetPair(columnName);
		int columnNumber = getSetPair.getIndex();
		// A null slot means the column has no index; the array is indexed by the column position
		// that the getter reports.
		final ColumnReferences<T> index = indexedColumns[columnNumber];

		switch(operator) {

		case EQ:
			if(index == null) {
				for(Entry<T> entry:entries.values()) {
					Object field = entry.getField(columnNumber);
					if(field == null) {
						continue;
					}

					if(equals(field, columnObject)) {
						retMap.put(entry.getPrimaryKey(), entry);
					}
				}
			} else {
				IndexedSet<Object> matchingSet = new IndexedSet<Object>(accessor.getPrimaryKeyGetSetPair().getIndexType());
				IndexedSet<Object> workingSet = entries.keySet();

				// The index gives the keys of all rows that hold the value; intersecting them with
				// the working keys keeps only rows that earlier filters left in play.
				IndexedSet<Object> indexSet = index.getMatchingKeys(columnObject);
				intersection(workingSet, indexSet, matchingSet);

				for(Object key:matchingSet) {
					Entry<T> entry = entries.get(key);
					if(entry != null) {
						retMap.put(entry.getPrimaryKey(), entry);
					}
				}
			}
			break;
		case NOT_EQ:
			if(index == null) {
				for(Entry<T> entry:entries.values()) {
					Object field = entry.getField(columnNumber);

					// Unlike EQ, a null field counts as not equal and is kept.
					if(field == null || !equals(field, columnObject)) {
						retMap.put(entry.getPrimaryKey(), entry);
					}
				}
			} else {
				IndexedSet<Object> notPresentSet = new IndexedSet<Object>(accessor.getPrimaryKeyGetSetPair().getIndexType());
				IndexedSet<Object> workingSet = entries.keySet();

				IndexedSet<Object> indexSet = index.getMatchingKeys(columnObject);
				// Keys in the working set that the index lookup did not return are the rows that
				// do not match.
				remove(workingSet, indexSet, notPresentSet);

				for(Object key:notPresentSet) {
					Entry<T> entry = entries.get(key);

					retMap.put(entry.getPrimaryKey(), entry);
				}
			}
			break;
		case GTH:
			for(Entry<T> entry:entries.values()) {
				Object field = entry.getField(columnNumber);
				// Each range operator drops null fields before comparing.
				if(field == null) {
					continue;
				}

				if(compare(field, columnObject) > 0) {
					retMap.put(entry.getPrimaryKey(), entry);
				}
			}
			break;
		case GET:
			for(Entry<T> entry:entries.values()) {
				Object field = entry.getField(columnNumber);
				if(field == null) {
					continue;
				}

				if(compare(field, columnObject) >= 0) {
					retMap.put(entry.getPrimaryKey(), entry);
				}
			}
			break;
		case LET:
			for(Entry<T> entry:entries.values()) {
				Object field = entry.getField(columnNumber);
				if(field == null) {
					continue;
				}

				if(compare(field, columnObject) <= 0) {
					retMap.put(entry.getPrimaryKey(), entry);
				}
			}
			break;
		case LTH:
			for(Entry<T> entry:entries.values()) {
				Object field = entry.getField(columnNumber);
				if(field == null) {
					continue;
				}

				if(compare(field, columnObject) < 0) {
					retMap.put(entry.getPrimaryKey(), entry);
				}
			}
			break;
		case IS_NULL:
			for(Entry<T> entry:entries.values()) {
				Object field = entry.getField(columnNumber);
				if(field == null) {
					retMap.put(entry.getPrimaryKey(), entry);
				}
			}
			break;
		case IS_NOT_NULL:
			for(Entry<T> entry:entries.values()) {
				Object field = entry.getField(columnNumber);
				if(field == null) {
					continue;
				}

				retMap.put(entry.getPrimaryKey(), entry);
			}
			break;
		case LIKE:
		case NOT_LIKE:
			// Matching is case-insensitive because both sides are uppercased. The pattern is quoted
			// and only '?' and '%' step out of the quote. For example, "A?%.TXT" becomes
			// "\QA\E.\Q\E.*\Q.TXT\E", which matches "AB1.TXT".
			String expr = value;

			expr = expr.toUpperCase();

			//transform into java regular expressions
			expr = Pattern.quote(expr);
			expr = expr.replace("?", "\\E.\\Q");
			expr = expr.replace("%", "\\E.*\\Q");

			Pattern pattern = Pattern.compile(expr);

			for(Entry<T> entry:entries.values()) {
				Object field = entry.getField(columnNumber);
				if(field == null) {
					continue;
				}

				String str = field.toString().toUpperCase();

				Matcher m = pattern.matcher(str);

				// One loop serves both operators: a row is kept when the match result equals
				// whether the operator is LIKE, so NOT_LIKE keeps the rows that do not match.
				if(m.matches() == (operator == OperatorType.LIKE)) {
					retMap.put(entry.getPrimaryKey(), entry);
				}
			}
			break;
		default:
			break;
		}

		return retMap;
	}

	@Override
	public boolean match(T object, Accessor<T> accessor) {
		GetSetPair<T> getSetPair = accessor.getGetSetPair(columnName);
		Object field = getSetPair.get(object);

		// Same rules per operator as apply: a null field is kept only by NOT_EQ and IS_NULL.
		if(field == null) {
			// For example NOT_EQ 5 on a null field is true, while GTH 5 on a null field is false.
			return operator == OperatorType.NOT_EQ || operator == OperatorType.IS_NULL;
		}

		switch(operator) {
		case EQ:
			return equals(field, columnObject);
		case NOT_EQ:
			return !equals(field, columnObject);
		case GTH:
			return compare(field, columnObject) > 0;
		case GET:
			return compare(field, columnObject) >= 0;
		case LET:
			return compare(field, columnObject) <= 0;
		case LTH:
			return compare(field, columnObject) < 0;
		case IS_NOT_NULL:
			return true;
		case LIKE:
		case NOT_LIKE:
			// like lowercases both sides where apply uppercases them; either way the test ignores
			// case.
			return like(value, field.toString()) == (operator == OperatorType.LIKE);
		default:
			return false;
		}
	}

	/**
	 * Turns SQL wildcards into a regex the way apply does: ? is one character, % is any run, and
	 * everything else is literal; the whole string must match, so like("a%", "Apple") is true.
	 */
	public static boolean like(String expr, String str) {
		expr = expr.toLowerCase();

		//transform into java regular expressions
		expr = Pattern.quote(expr);
		expr = expr.replace("?", "\\E.\\Q");
		expr = expr.replace("%", "\\E.*\\Q");

		str = str.toLowerCase();

		return str.matches(expr);
	}

	/**
	 * Uses compareTo when the literal is Comparable, so values that are equal in order count as
	 * equal, as BigDecimal 1.0 and 1.00 do.
	 */
	public static boolean equals(Object field, Object value) {
		if(value instanceof Comparable<?>) {
			@SuppressWarnings("unchecked")
			Comparable<Object> cmp0 = (Comparable<Object>)field;

			@SuppressWarnings("unchecked")
			Comparable<Object> cmp1 = (Comparable<Object>)value;

			return cmp0.compareTo(cmp1) == 0;
		} else {
			return field.equals(value);
		}
	}

	/**
	 * Negative when the field is below the value, as with compareTo; values that are not
	 * Comparable are compared by their string forms.
	 */
	public static int compare(Object field, Object value) {
		if(value instanceof Comparable<?>) {
			@SuppressWarnings("unchecked")
			Comparable<Object> cmp0 = (Comparable<Object>)field;

			@SuppressWarnings("unchecked")
			Comparable<Object> cmp1 = (Comparable<Object>)value;

			return cmp0.compareTo(cmp1);
		} else {
			System.err.println("Comparing " + value);
			return field.toString().compareTo(value.toString());
		}
	}

	private void remove(IndexedSet<Object> from, IndexedSet<Object> present, IndexedSet<Object> target) {
		// Puts the set difference, from minus present, into target.
		for(Object key:from) {
			if(!present.contains(key)) {
				target.add(key);
			}
		}
	}

	private void intersection(IndexedSet<Object> set0, IndexedSet<Object> set1, IndexedSet<Object> target) {
		// Swaps the sets so the loop walks the smaller one and probes the larger: sets of 3 and
		// 1000 keys cost 3 lookups.
		if(set0.size() > set1.size()) {
			intersection(set1, set0, target);
			return;
		}

		for(Object key:set0) {
			if(set1.contains(key)) {
				target.add(key);
			}

		}
	}

	@Override
	public String formatSqlQuery(SqlFormat format) {
		String esc = columnEsc;
		if(format == SqlFormat.GIGASPACES) {
			esc = "`";
		}

		// Strings are quoted through Util.quote, numbers and booleans are written as given, and
		// the NULL type writes only the column and operator.
		switch(type) {
		case BOOLEAN:
		case NUMBER:
			return esc + columnName + esc + " " + operator.constructSqlString(format) + " " + value;
		case NULL:
			return esc + columnName + esc + " " + operator.constructSqlString(format);
		case STRING:
			return esc + columnName + esc + " " + operator.constructSqlString(format) + " " +  Util.quote(value);
		default:
			break;
		}

		// Any other literal type gives an empty string.
		return "";
	}
}
