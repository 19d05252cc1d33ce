/*
 * Lists the SQL variants that SimpleSqlQuery.formatSqlQuery passes on to its Select when rendering
 * a query.
 */
package org.bririlio.table.query;

public enum SqlFormat {
	NATIVE, BRIRILIO, GIGASPACES, GIGASPACES_LITERAL;
}
