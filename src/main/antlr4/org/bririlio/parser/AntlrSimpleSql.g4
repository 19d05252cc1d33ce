/*
 * The SQL subset of SimpleSqlQuery. SimpleSqlBuilder listens to these rules.
 * Keywords are upper case. ROWNUM limits stand outside the condition: the WHERE
 * part is a condition, a ROWNUM group, or a condition AND a ROWNUM group.
 */
grammar AntlrSimpleSql;

top_select : select_statement EOF ;

select_statement
    : SELECT DISTINCT? ( STAR | column_list ) FROM table_name where_clause? order_clause?
    ;

column_list : column_name ( COMMA column_name )* ;

column_name : ID | BACKTICK ID BACKTICK ;

table_name : ID ( DOT ID )* ;

where_clause : WHERE expression ;

expression
    : select_expression ( AND rownum_expression )?
    | rownum_expression
    ;

rownum_expression : rownum_bool_primary ( AND rownum_bool_primary )* ;

rownum_bool_primary : ROWNUM relational_op INTEGER_NUM ;

select_expression : select_expression_and ( OR select_expression_and )* ;

select_expression_and : select_expression_atom ( AND select_expression_atom )* ;

select_expression_atom
    : column_bool_primary
    | column_bool_column
    | column_in_expression
    | select_expression_list
    ;

select_expression_list : LPAREN select_expression RPAREN ;

column_bool_primary
    : column_name relational_op literal_value
    | column_name IS NOT? NULL
    | column_name NOT? LIKE literal_value
    ;

column_bool_column : column_name relational_op column_name ;

column_in_expression
    : column_name NOT? IN LPAREN ( select_statement | literal_list ) RPAREN
    ;

literal_list : string_literal_list | number_literal_list | boolean_literal_list ;

string_literal_list : string_literal ( COMMA string_literal )* ;

number_literal_list : number_literal ( COMMA number_literal )* ;

boolean_literal_list : boolean_literal ( COMMA boolean_literal )* ;

literal_value : string_literal | number_literal | boolean_literal ;

string_literal : STRING ;

number_literal : MINUS? ( INTEGER_NUM | REAL_NUM ) ;

boolean_literal : TRUE | FALSE ;

relational_op : EQ | LTH | GTH | NOT_EQ | LET | GET ;

order_clause : ORDER BY column_sort_list ;

column_sort_list : column_sort_name ( COMMA column_sort_name )* ;

column_sort_name : ( ID | BACKTICK ID BACKTICK ) ( ASC | DESC )? ;

SELECT   : 'SELECT' ;
DISTINCT : 'DISTINCT' ;
FROM     : 'FROM' ;
WHERE    : 'WHERE' ;
AND      : 'AND' ;
OR       : 'OR' ;
NOT      : 'NOT' ;
IS       : 'IS' ;
NULL     : 'NULL' ;
LIKE     : 'LIKE' ;
IN       : 'IN' ;
ROWNUM   : 'ROWNUM' ;
ORDER    : 'ORDER' ;
BY       : 'BY' ;
ASC      : 'ASC' ;
DESC     : 'DESC' ;
TRUE     : 'TRUE' ;
FALSE    : 'FALSE' ;

NOT_EQ : '!=' | '<>' ;
LET    : '<=' ;
GET    : '>=' ;
EQ     : '=' ;
LTH    : '<' ;
GTH    : '>' ;

STAR     : '*' ;
COMMA    : ',' ;
DOT      : '.' ;
LPAREN   : '(' ;
RPAREN   : ')' ;
MINUS    : '-' ;
BACKTICK : '`' ;

INTEGER_NUM : [0-9]+ ;
REAL_NUM    : [0-9]+ '.' [0-9]+ ;

// Quoted with ' or ", escaped with a backslash or by doubling the quote (see Util.unquote).
STRING
    : '\'' ( ~['\\] | '\\' . | '\'\'' )* '\''
    | '"' ( ~["\\] | '\\' . | '""' )* '"'
    ;

ID : [a-zA-Z_$] [a-zA-Z_$0-9]* ;

WS : [ \t\r\n]+ -> skip ;

// Anything else reaches the parser, which bails out with a syntax error.
ERROR_CHAR : . ;
