/*
 * Kind of an SQL literal; ExpressionIn quotes only STRING values.
 */
package org.bririlio.table.query.sql;

public enum LiteralValueType { STRING, NUMBER, BOOLEAN, NULL };
