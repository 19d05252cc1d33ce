/*
 * Compares two columns of the same row with the same operators as the literal comparison, and uses
 * ExpressionBoolean's equals, compare and like helpers. The constructor needs both columns to
 * exist and to have the same column class. apply scans every entry without any index, and match
 * applies the same null rules to a single object. Two nulls count as equal, and a null ranks below
 * any value, so GET keeps a row whose right column is null.
 */
package org.bririlio.table.query.sql;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bririlio.table.Entry;
import org.bririlio.table.column.Accessor;
import org.bririlio.table.column.ColumnReferences;
import org.bririlio.table.column.GetSetPair;
import org.bririlio.table.column.IndexedMap;
import org.bririlio.table.query.SqlFormat;
import org.bririlio.util.PojoUtil;

/**
 * Represents a comparison (=, >, <, etc)
 * @param <T>
 */
public class ExpressionBooleanColumn<T> implements Expression<T> {
	private static final long serialVersionUID = 1L;
	final Class<T> tableClass;
	final Class<?> columnClass;
	final String columnNameL;
	final OperatorType operator;
	final String columnNameR;

	final String columnEscL;
	final String columnEscR;

	boolean needsBracket = false;

	@Override
	public void setNeedsBracket(boolean needsBracket) {
		this.needsBracket = needsBracket;
	}

	public ExpressionBooleanColumn(Class<T> tableClass, OperatorType operator, String columnNameL, String columnEscL, String columnNameR, String columnEscR) {
		this.tableClass = tableClass;

		this.columnEscL = columnEscL;
		this.columnEscR = columnEscR;

		Accessor<T> accessor = PojoUtil.getUnannotateAccessor(tableClass);
		GetSetPair<T> getter = accessor.getGetSetPair(columnNameL);
		if(getter == null) {
			throw new IllegalArgumentException("Unkown Column: " + columnNameL);
		}

		columnClass = PojoUtil.getColumnClass(tableClass, columnNameL);

		getter = accessor.getGetSetPair(columnNameR);
		if(getter == null) {
			throw new IllegalArgumentException("Unkown Column: " + columnNameR);
		}

		Class<?> columnClassR = PojoUtil.getColumnClass(tableClass, columnNameR);

		// Columns of different classes are rejected here, so the comparisons below see fields
		// declared with one class.
		if(!columnClassR.equals(columnClass)) {
			throw new IllegalArgumentException("Column Type Mismatch: " + columnNameL + " " + columnNameR);
		}

		this.operator = operator;
		this.columnNameL = columnNameL;
		this.columnNameR = columnNameR;

		if(columnClass == null) {
			throw new IllegalArgumentException("Unkown Column");
		}
	}

	@Override
	public IndexedMap<Object, Entry<T>> apply(
			Accessor<T> accessor,
			IndexedMap<Object, Entry<T>> entries,
			ColumnReferences<T>[] indexedColumns, InnerSelectContext<?> innerSelectContext) {
		IndexedMap<Object, Entry<T>> retMap = new IndexedMap<Object, Entry<T>>(accessor.getPrimaryKeyGetSetPair().getIndexType());
		// Columns are looked up by name on every call, and each side's index gives its slot in the
		// entry's fields.
		GetSetPair<T> getSetPairL = accessor.getGetSetPair(columnNameL);
		GetSetPair<T> getSetPairR = accessor.getGetSetPair(columnNameR);

		int columnNumberL = getSetPairL.getIndex();
		int columnNumberR = getSetPairR.getIndex();

		switch(operator) {

		case EQ:
			for(Entry<T> entry:entries.values()) {
				Object fieldL = entry.getField(columnNumberL);
				Object fieldR = entry.getField(columnNumberR);

				if(fieldL == null && fieldR == null) {
					retMap.put(entry.getPrimaryKey(), entry);
					continue;
				}

				if(fieldL == null) {
					continue;
				}

				if(fieldR == null) {
					continue;
				}

				if(ExpressionBoolean.equals(fieldL, fieldR)) {
					retMap.put(entry.getPrimaryKey(), entry);
				}
			}

			break;
		case NOT_EQ:
			for(Entry<T> entry:entries.values()) {
				Object fieldL = entry.getField(columnNumberL);
				Object fieldR = entry.getField(columnNumberR);

				if(fieldL == null && fieldR == null) {
					continue;
				}

				if(fieldL == null) {
					retMap.put(entry.getPrimaryKey(), entry);
					continue;
				}

				if(fieldR == null) {
					retMap.put(entry.getPrimaryKey(), entry);
					continue;
				}

				if(!ExpressionBoolean.equals(fieldL, fieldR)) {
					retMap.put(entry.getPrimaryKey(), entry);
					continue;
				}
			}
			break;
		case GTH:
			for(Entry<T> entry:entries.values()) {
				Object fieldL = entry.getField(columnNumberL);
				Object fieldR = entry.getField(columnNumberR);

				if(fieldL == null && fieldR == null) {
					continue;
				}

				if(fieldL == null) {
					continue;
				}

				// A value on the left is greater than a null on the right, so the row is kept.
				if(fieldR == null) {
					retMap.put(entry.getPrimaryKey(), entry);
					continue;
				}

				if(ExpressionBoolean.compare(fieldL, fieldR) > 0) {
					retMap.put(entry.getPrimaryKey(), entry);
				}
			}
			break;
		case GET:
			for(Entry<T> entry:entries.values()) {
				Object fieldL = entry.getField(columnNumberL);
				Object fieldR = entry.getField(columnNumberR);

				// Two nulls count as equal, so >= holds.
				if(fieldL == null && fieldR == null) {
					retMap.put(entry.getPrimaryKey(), entry);
					continue;
				}

				if(fieldL == null) {
					continue;
				}

				if(fieldR == null) {
					retMap.put(entry.getPrimaryKey(), entry);
					continue;
				}

				if(ExpressionBoolean.compare(fieldL, fieldR) >= 0) {
					retMap.put(entry.getPrimaryKey(), entry);
				}
			}
			break;
		case LET:
			for(Entry<T> entry:entries.values()) {
				Object fieldL = entry.getField(columnNumberL);
				Object fieldR = entry.getField(columnNumberR);

				if(fieldL == null && fieldR == null) {
					retMap.put(entry.getPrimaryKey(), entry);
					continue;
				}

				// A null left side is at or below anything, so <= holds.
				if(fieldL == null) {
					retMap.put(entry.getPrimaryKey(), entry);
					continue;
				}

				if(fieldR == null) {
					continue;
				}

				if(ExpressionBoolean.compare(fieldL, fieldR) <= 0) {
					retMap.put(entry.getPrimaryKey(), entry);
				}
			}
			break;
		case LTH:
			for(Entry<T> entry:entries.values()) {
				Object fieldL = entry.getField(columnNumberL);
				Object fieldR = entry.getField(columnNumberR);

				// A null left side satisfies < against a value. Two nulls are equal and are dropped.
				if(fieldL == null && fieldR == null) {
					continue;
				}

				if(fieldL == null) {
					retMap.put(entry.getPrimaryKey(), entry);
					continue;
				}

				if(fieldR == null) {
					continue;
				}

				if(ExpressionBoolean.compare(fieldL, fieldR) < 0) {
					retMap.put(entry.getPrimaryKey(), entry);
				}
			}
			break;
		case LIKE:
		case NOT_LIKE:
			for(Entry<T> entry:entries.values()) {
				Object fieldL = entry.getField(columnNumberL);
				Object fieldR = entry.getField(columnNumberR);

				// Two null columns match for LIKE and are dropped for NOT_LIKE; a row with one
				// null side is dropped by both.
				if(fieldL == null && fieldR == null) {
					if(operator == OperatorType.LIKE) {
						retMap.put(entry.getPrimaryKey(), entry);
					}

					continue;
				}

				if(fieldL == null) {
					continue;
				}

				if(fieldR == null) {
					continue;
				}

				//The right hand column supplies the pattern, the left hand column is matched against it
				String expr = fieldR.toString();

				//transform into java regular expressions
				expr = expr.toUpperCase();
				expr = Pattern.quote(expr);
				expr = expr.replace("?", "\\E.\\Q");
				expr = expr.replace("%", "\\E.*\\Q");

				// The pattern is built and compiled again for each row because it comes from that
				// row's data.
				Pattern pattern = Pattern.compile(expr);

				String str = fieldL.toString().toUpperCase();

				Matcher m = pattern.matcher(str);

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
		GetSetPair<T> getSetPairL = accessor.getGetSetPair(columnNameL);
		Object fieldL = getSetPairL.get(object);

		GetSetPair<T> getSetPairR = accessor.getGetSetPair(columnNameR);
		Object fieldR = getSetPairR.get(object);

		// Same rules per operator as apply, nulls included.
		switch(operator) {
		case EQ:
			// With one null side, EQ is false and NOT_EQ true; with both sides null, EQ is true
			// and NOT_EQ false.
			return fieldL == null || fieldR == null ? fieldL == fieldR : ExpressionBoolean.equals(fieldL, fieldR);
		case NOT_EQ:
			return fieldL == null || fieldR == null ? fieldL != fieldR : !ExpressionBoolean.equals(fieldL, fieldR);
		case GTH:
			// A null left side is never greater; a null right side is exceeded by any non-null
			// left.
			return fieldL != null && (fieldR == null || ExpressionBoolean.compare(fieldL, fieldR) > 0);
		case GET:
			// A null right side makes >= true even when the left is null too.
			return fieldR == null || (fieldL != null && ExpressionBoolean.compare(fieldL, fieldR) >= 0);
		case LET:
			return fieldL == null || (fieldR != null && ExpressionBoolean.compare(fieldL, fieldR) <= 0);
		case LTH:
			return fieldR != null && (fieldL == null || ExpressionBoolean.compare(fieldL, fieldR) < 0);
		case LIKE:
		case NOT_LIKE:
			if(fieldL == null || fieldR == null) {
				// When a side is null, the only match is two nulls under LIKE.
				return fieldL == fieldR && operator == OperatorType.LIKE;
			}

			// The right hand column supplies the pattern, as in apply.
			return ExpressionBoolean.like(fieldR.toString(), fieldL.toString()) == (operator == OperatorType.LIKE);
		default:
			return false;
		}
	}

	@Override
	public String formatSqlQuery(SqlFormat format) {
		String escL = columnEscL;
		String escR = columnEscR;

		// GigaSpaces output always puts backticks around both column names.
		if(format == SqlFormat.GIGASPACES) {
			escL = "`";
			escR = "`";
		}

		String ret = escL + columnNameL + escL + " " + operator.constructSqlString(format) + " " + escR + columnNameR + escR;

		// Column-to-column comparisons cannot be written for either GigaSpaces format, so for
		// those the text only fills the error message; other formats get it returned.
		if(format == SqlFormat.GIGASPACES || format == SqlFormat.GIGASPACES_LITERAL) {
			throw new IllegalArgumentException("Expression not supported by GigaSpaces: " + ret);
		}

		return ret;
	}
}
