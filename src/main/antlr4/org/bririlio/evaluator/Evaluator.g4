/*
 * Arithmetic expressions for Evaluator: numbers, variables, + - * / and brackets.
 * The listener is the hand-written EvaluatorListener.
 */
grammar Evaluator;

number_literal : NUMBER ;

times_slash : TIMES | SLASH ;

plus_minus : PLUS | MINUS ;

expression : expression_plus_minus EOF ;

expression_plus_minus : expression_times_slash ( plus_minus expression_times_slash )* ;

expression_times_slash : expression_atom ( times_slash expression_atom )* ;

expression_atom : number_literal | ID | expression_list ;

expression_list : LPAREN expression_plus_minus RPAREN ;

TIMES  : '*' ;
SLASH  : '/' ;
PLUS   : '+' ;
MINUS  : '-' ;
LPAREN : '(' ;
RPAREN : ')' ;

NUMBER : [0-9]+ ( '.' [0-9]+ )? ;

ID : [a-zA-Z_] [a-zA-Z_0-9]* ;

WS : [ \t\r\n]+ -> skip ;

// Anything else reaches the parser, which bails out with a syntax error.
ERROR_CHAR : . ;
