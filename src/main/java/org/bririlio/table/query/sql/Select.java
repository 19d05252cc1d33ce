/*
 * Represents one SQL select over a table class and both runs it against in-memory entries and
 * renders it as query text. Columns are added by addColumn, which checks them against the class.
 * The filter and the row-number/sort expressions are set through setters. finalize then stores the
 * native text and the inner selects, which decides whether the select is top-level, and computes
 * the id that equality uses. At run time a top-level select installs its inner selects in a
 * per-thread context with setInnerSelectContext, apply filters the entries through the expression
 * using that context, sortAndLimit orders them, and clearInnerSelectContext removes the context.
 */
package org.bririlio.table.query.sql;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.bririlio.space.SimpleSpace;
import org.bririlio.table.Entry;
import org.bririlio.table.column.Accessor;
import org.bririlio.table.column.ColumnReferences;
import org.bririlio.table.column.GetSetPair;
import org.bririlio.table.column.IndexedMap;
import org.bririlio.table.query.SqlFormat;
import org.bririlio.util.PojoUtil;

public class Select<T> implements Serializable {
    private static final long serialVersionUID = -8265165469283289385L;
    /**
     * Used to look up column getters and setters, and its class name is written after FROM.
     */
    final Class<T> tableClass;
    /**
     * addColumn fills this list and the next two together, so index i in each list names the same
     * column.
     */
    final List<String> columnNames;
    final List<String> columnNamesLiteral;       // wrapped in the caller's escape
    final List<String> columnNamesGiga;      // uses`
    final boolean distinct;

    /**
     * Returned as it is for the NATIVE format; null until finalize runs.
     */
    String nativeSqlQuery;
    String id;

    /**
     * True only when finalize received a non-null inner-select list. It makes formatSqlQuery leave
     * out the SELECT ... FROM part and the WHERE keyword, and it turns the context methods on.
     */
    boolean topLevel;

    /**
     * Null means no filter: apply returns its input unchanged, match accepts every object, and the
     * rendered condition is empty.
     */
    Expression<T> expression = null;
    RowNumSortExpression<T> rowNumSortExpression;
    List<Select<?>> innerSelects;

    /**
     * Static, so it is shared by all selects on one thread; it lets nested expressions reach the
     * inner selects of the top-level select that is running.
     */
    static ThreadLocal<InnerSelectContext<?>> innerSelectContext = new ThreadLocal<InnerSelectContext<?>>();


    public Select(Class<T> tableClass, boolean distinct) {
        this.tableClass = tableClass;
        this.columnNames = new LinkedList<String>();
        this.columnNamesGiga = new LinkedList<String>();
        this.columnNamesLiteral = new LinkedList<String>();
        this.distinct = distinct;
        // Gives the select a default sort expression, so sortAndLimit and formatting have one even
        // when no setter is called.
        this.rowNumSortExpression = new RowNumSortExpression<T>(tableClass);
    }

    public boolean isTopLevel() {
        return topLevel;
    }


    public void setInnerSelectContext(SimpleSpace space) {
        // Returning early also means innerSelects is non-null in the loop below, because topLevel
        // is set only when finalize got a list.
        if (topLevel == false)
            return;

        InnerSelectContext<T> context = new InnerSelectContext<T>(space, tableClass);
        innerSelectContext.set(context);
        for(Select<?> inner : innerSelects) {
            context.putInnerSelect(inner);
        }
    }


    public void clearInnerSelectContext() {
        // Without clearing, a later query on the same thread would still see this select's inner
        // selects.
        if (topLevel == false)
            return;

        innerSelectContext.set(null);
    }


    public void finalize(String nativeSqlQuery, List<Select<?>> innerSelects) {
        this.innerSelects = innerSelects;
        // Passing null marks this as a nested select.
        topLevel = innerSelects != null;

        this.nativeSqlQuery = nativeSqlQuery;
        // The id is the BRIRILIO rendering, and equals and hashCode depend on it, so finalize
        // must run before this select is compared or used as a key. Until then the id is null.
        this.id = formatSqlQuery(SqlFormat.BRIRILIO);
    }


    void addColumn(String columnName, String columnEscape) {
        // Unknown names throw before any list changes, so the three lists stay the same length.
        // Example: ("age", "\"") adds age, "age" and `age`.
        GetSetPair<T> pair = PojoUtil.getColumnGetSetPair(tableClass, columnName);
        if (pair == null) {
            throw new IllegalArgumentException("Unkown Column: " + columnName);
        }
        columnNames.add(columnName);
        columnNamesLiteral.add(columnEscape + columnName + columnEscape);
        columnNamesGiga.add("`" + columnName + "`");
    }

    List<String> getColumnNames() {
        return columnNames;
    }

    public Class<T> getTableClass() {
        return tableClass;
    }


    public IndexedMap<Object, Entry<T>> apply(Accessor<T> accessor, IndexedMap<Object, Entry<T>> entries,
                                              ColumnReferences<T>[] indexedColumns) {

        if (expression != null) {
            // Null unless setInnerSelectContext ran on this thread first; the expression receives
            // it as it is.
            InnerSelectContext<?> context = innerSelectContext.get();
            entries = expression.apply(accessor, entries, indexedColumns, context);
        }
        return entries;
    }


    public List<Entry<T>> sortAndLimit(Accessor<T> accessor, IndexedMap<Object, Entry<T>> entries) {
        // Turns the filtered map into an ordered list, passing the selected columns and the
        // distinct flag to the sort expression.
        return rowNumSortExpression.sortApply(accessor, entries, columnNames, distinct);
    }


    public boolean match(T object, Accessor<T> accessor) {
        if (expression == null) {
            return true;
        }
        return expression.match(object, accessor);
    }


    public void setExpression(Expression<T> expression) {
        this.expression = expression;
    }


    public void setRowNumSortExpression(RowNumSortExpression<T> rowNumSortExpression) {
        this.rowNumSortExpression = rowNumSortExpression;
    }


    public Expression<T> getExpression() {
        return expression;
    }

    public RowNumSortExpression<T> getRowNumSortExpression() {
        return rowNumSortExpression;
    }


    /**
     * Formats this select in the given SQL dialect.
     */
    public String formatSqlQuery(SqlFormat format) {

        if (format == SqlFormat.NATIVE)
            return nativeSqlQuery;

        // Both GigaSpaces formats share one layout and differ only in how column names are quoted:
        // the literal format uses the caller's escape, the other uses backticks.
        if (format == SqlFormat.GIGASPACES || format == SqlFormat.GIGASPACES_LITERAL) {
            StringBuilder ret = new StringBuilder();
            StringBuilder cols = new StringBuilder();

            // A nested select writes only its condition part, because the enclosing select
            // supplies the rest.
            if (topLevel == false) {       //formats the SELECT ... FROM portion of the select

                ret.append("SELECT");
                if (columnNames.size() == 0) {
                    ret.prefix(" ", "*");
                    cols.append("*");
                } else {
                    if (format == SqlFormat.GIGASPACES_LITERAL) {
                        cols.join(", ", columnNamesLiteral);
                    } else {
                        cols.join(", ", columnNamesGiga);
                    }
                    ret.prefix(" ", cols.toString());
                }
                ret.join(" ", " FROM", tableClass.getName());
            }

            StringBuilder where = new StringBuilder();
            // The expression's condition and the row-number condition are combined with AND.
            String sqlQuery = (expression == null) ? "" :expression.formatSqlQuery(format);
            where.join(" AND ", sqlQuery, rowNumSortExpression.formatRowNumString(format));
            if (topLevel) {
                ret.prefix(" ", where.toString());
            } else {
                ret.prefix(" WHERE ", where.toString());
            }

            // These formats express distinct as GROUP BY over the selected columns, or over * when
            // no columns were added.
            if (distinct) {
                ret.prefix(" ", "GROUP BY");
                if (columnNames.size() == 0) {
                    ret.prefix(" ", "*");
                } else {
                    StringBuilder cn = new StringBuilder();
                    if (format == SqlFormat.GIGASPACES_LITERAL) {
                        cn.join(", ", columnNamesLiteral);
                    } else {
                        cn.join(", ", columnNamesGiga);
                    }
                    ret.prefix(" ", cn.toString());
                }
            }

            // The ordering clause from the sort expression is placed last.
            ret.prefix(" ", rowNumSortExpression.formatCmpString(format));

            return ret.toString();
        }

        // Always writes the full SELECT, even for a top-level select, and uses DISTINCT with the
        // caller-escaped names; finalize stores this text as the id.
        if (format == SqlFormat.BRIRILIO) {

            StringBuilder ret = new StringBuilder();
            ret.append("SELECT");
            if (distinct) {
                ret.prefix(" ", "DISTINCT");
            }
            if (columnNames.size() == 0) {
                ret.prefix(" ", "*");
            } else {
                StringBuilder cn = new StringBuilder();
                cn.join(", ", columnNamesLiteral);
                ret.prefix(" ", cn.toString());
            }
            ret.join(" ", " FROM", tableClass.getName());

            StringBuilder where = new StringBuilder();
            String sqlQuery = (expression == null) ? "" :expression.formatSqlQuery(format);
            where.join(" AND ", sqlQuery, rowNumSortExpression.formatRowNumString(format));
            ret.prefix(" WHERE ", where.toString());

            ret.prefix(" ", rowNumSortExpression.formatCmpString(format));

            return ret.toString();
        }

        // Any format not handled above reaches this throw.
        throw new IllegalArgumentException("Unkown SqlFormat " + format);
    }



    public String getId() {
        return id;
    }

    public int hasCode() {
        return getId().hashCode();
    }

    @Override
    public int hashCode() {
        // Objects.hashCode returns 0 while the id is still null.
        return Objects.hashCode(getId());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Select)) {
            return false;
        }
        Select<T> sel = (Select<T>) o;
        // Equality depends only on the BRIRILIO text, so the native text and the inner selects
        // play no part.
        return getId().equals(sel.getId());
    }
}
