/*
 * Comparison operators for SQL conditions, each carrying its text for the default and the
 * GigaSpaces formats. Only NOT_EQ differs, rendering "!=" by default and "<>" for GigaSpaces.
 */
package org.bririlio.table.query.sql;

import org.bririlio.table.query.SqlFormat;

public enum OperatorType
{
	IS_NULL    ( "IS NULL" ),
	IS_NOT_NULL( "IS NOT NULL" ),
	EQ( "=" ), LTH( "<" ), GTH( ">" ), NOT_EQ( "!=", "<>" ), LET( "<=" ), GET( ">=" ), LIKE( "LIKE" ), NOT_LIKE( "NOT LIKE" );

	String sqlString;
	String sqlStringGiga;

	OperatorType( String sqlString ) {
		this.sqlString     = sqlString;
		this.sqlStringGiga = sqlString;
	}
	
	OperatorType( String sqlString, String sqlStringGiga ) {
		this.sqlString     = sqlString;
		this.sqlStringGiga = sqlStringGiga;
	}

	public String constructSqlString( SqlFormat format )
	{
		// Both GIGASPACES and GIGASPACES_LITERAL use the alternate text, and every other format
		// falls back to the default.
		switch( format ) {
			
		case GIGASPACES:
		case GIGASPACES_LITERAL:
			return sqlStringGiga; 
		}
		return sqlString;
	}
}
