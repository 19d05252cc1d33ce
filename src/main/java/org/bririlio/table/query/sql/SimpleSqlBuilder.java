/*
 * Parses a SQL-like query with an ANTLR lexer and parser, then walks the parse tree with this
 * listener to build a Select object for a table that is named by a fully qualified class name.
 * Entering each select statement pushes three parallel entries: the Select, a holder for its
 * latest built expression, and a RowNumSortExpression. WHERE leaves push expressions onto
 * expressionStack, and the exits of AND and OR lists pop and combine them. Exiting the select pops
 * all three entries and attaches the results. An inner select inside IN finishes before the
 * enclosing IN handler runs, so that handler reads it from lastSelect. The whole build runs inside
 * the constructor, and getSelect returns the outcome afterwards.
 */
package org.bririlio.table.query.sql;

import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import org.antlr.v4.runtime.BailErrorStrategy;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.bririlio.exception.IllegalOperationException;
import org.bririlio.parser.AntlrSimpleSqlLexer;
import org.bririlio.parser.AntlrSimpleSqlListener;
import org.bririlio.parser.AntlrSimpleSqlParser;
import org.bririlio.parser.AntlrSimpleSqlParser.Boolean_literalContext;
import org.bririlio.parser.AntlrSimpleSqlParser.Boolean_literal_listContext;
import org.bririlio.parser.AntlrSimpleSqlParser.Column_bool_columnContext;
import org.bririlio.parser.AntlrSimpleSqlParser.Column_bool_primaryContext;
import org.bririlio.parser.AntlrSimpleSqlParser.Column_in_expressionContext;
import org.bririlio.parser.AntlrSimpleSqlParser.Column_listContext;
import org.bririlio.parser.AntlrSimpleSqlParser.Column_nameContext;
import org.bririlio.parser.AntlrSimpleSqlParser.Column_sort_listContext;
import org.bririlio.parser.AntlrSimpleSqlParser.Column_sort_nameContext;
import org.bririlio.parser.AntlrSimpleSqlParser.ExpressionContext;
import org.bririlio.parser.AntlrSimpleSqlParser.Literal_listContext;
import org.bririlio.parser.AntlrSimpleSqlParser.Literal_valueContext;
import org.bririlio.parser.AntlrSimpleSqlParser.Number_literalContext;
import org.bririlio.parser.AntlrSimpleSqlParser.Number_literal_listContext;
import org.bririlio.parser.AntlrSimpleSqlParser.Order_clauseContext;
import org.bririlio.parser.AntlrSimpleSqlParser.Relational_opContext;
import org.bririlio.parser.AntlrSimpleSqlParser.Rownum_bool_primaryContext;
import org.bririlio.parser.AntlrSimpleSqlParser.Rownum_expressionContext;
import org.bririlio.parser.AntlrSimpleSqlParser.Select_expressionContext;
import org.bririlio.parser.AntlrSimpleSqlParser.Select_expression_andContext;
import org.bririlio.parser.AntlrSimpleSqlParser.Select_expression_atomContext;
import org.bririlio.parser.AntlrSimpleSqlParser.Select_expression_listContext;
import org.bririlio.parser.AntlrSimpleSqlParser.Select_statementContext;
import org.bririlio.parser.AntlrSimpleSqlParser.String_literalContext;
import org.bririlio.parser.AntlrSimpleSqlParser.String_literal_listContext;
import org.bririlio.parser.AntlrSimpleSqlParser.Table_nameContext;
import org.bririlio.parser.AntlrSimpleSqlParser.Top_selectContext;
import org.bririlio.parser.AntlrSimpleSqlParser.Where_clauseContext;
import org.bririlio.table.query.sql.EntryComparator.Type;
import org.bririlio.util.PojoUtil;

/**
 * T is the row class of the outermost select. Inner selects keep their own table class and are
 * handled as raw Select objects.
 */
public class SimpleSqlBuilder<T> implements AntlrSimpleSqlListener {

	/**
	 * Holds one Select per select statement currently being walked. The top is the innermost one,
	 * and column names in conditions are resolved against its table class.
	 */
	Stack<Select> selectStack = new Stack<Select>();
	/**
	 * Holds operands waiting to be combined. Leaf handlers push one expression each, and an AND or
	 * OR exit with k operators pops k+1 entries and pushes one.
	 */
	Stack<Expression> expressionStack = new Stack<Expression>();
	/**
	 * Holds one container per open select, recording the most recently built expression. When the
	 * select exits, that expression is the root of its WHERE tree and must also be the top of
	 * expressionStack.
	 */
	Stack<ObjectContainer<Expression>> lastExpressionStack = new Stack<ObjectContainer<Expression>>();
	/**
	 * Holds, for each open select, the ROWNUM bounds and the ORDER BY comparator. It is popped in
	 * step with selectStack.
	 */
	Stack<RowNumSortExpression> rowNumSortExpressionStack = new Stack<RowNumSortExpression>();

	/**
	 * Holds the class the outermost select must name. When it is null, it is filled in from the
	 * first table name found.
	 */
	Class<T> topLevelSelectClass;
	/**
	 * Holds the most recently completed select. During the walk an IN handler reads it as its
	 * inner select; after the walk it is the outermost select, because that one exits last.
	 */
	Select lastSelect;
	/**
	 * Collects inner selects in the order they complete, and is passed to the outermost select
	 * when it is finalized.
	 */
	List<Select> innerSelectList = new LinkedList<Select>();
	Expression lastExpression = null;
	/**
	 * Stores the full query text, which is handed to finalize for the outermost select only.
	 */
	final String topLevelSqlQuery;
	
	/**
	 * With no expected class, the outermost table class is taken from the query itself.
	 */
	public SimpleSqlBuilder(String sql) {
		this(sql, null);
	}
	@SuppressWarnings("unchecked")
	public SimpleSqlBuilder(String sql, Class<T> topLevelSelectClass) {
		this.topLevelSqlQuery = sql;
		
		this.topLevelSelectClass = topLevelSelectClass;
		AntlrSimpleSqlLexer lexer = new AntlrSimpleSqlLexer(CharStreams.fromString(sql));
		CommonTokenStream tokens = new CommonTokenStream(lexer);
		AntlrSimpleSqlParser parser = new AntlrSimpleSqlParser(tokens);
		// The bail strategy turns the first syntax error into a ParseCancellationException instead
		// of recovering, so the walk below only ever sees a complete tree.
		parser.setErrorHandler(new BailErrorStrategy());
		Top_selectContext context;
		try {
			context = parser.top_select();
		} catch (ParseCancellationException ex) {
			throw new IllegalArgumentException("Syntax Error", ex);
		}
		ParseTreeWalker walker = new ParseTreeWalker();
		// The walker fires enter callbacks before children and exit callbacks after them. The exit
		// handlers below depend on their child expressions already being on the stacks.
		walker.walk(this, context); 		
	}
	
	/**
	 * The cast is unchecked. The table class was either matched against the expected class or used
	 * to set it.
	 */
	public Select<T> getSelect() {
		return (Select<T>) this.lastSelect;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void enterSelect_statement(Select_statementContext ctx) {

		String tableName = ctx.table_name().getText();
		Class<Object> selectClass = null;
		try {
			selectClass = (Class<Object>) Class.forName(tableName);
			if (!selectStack.isEmpty()) {
				// Inner select is not nested by definition.
			} else {
				if (topLevelSelectClass != null && !selectClass.equals(topLevelSelectClass)) {
					throw new IllegalArgumentException("SELECT class expected: " + topLevelSelectClass);
				}
				if (topLevelSelectClass == null) {
					topLevelSelectClass = (Class<T>) selectClass;
				}
			}
		} catch (ClassNotFoundException ex) {
			throw new IllegalArgumentException("Table Class Not Found", ex);
		}

		Select<Object> select = new Select<Object>(selectClass, ctx.DISTINCT() != null);
		// These three pushes must stay paired with the three pops in exitSelect_statement, or
		// later selects would read another select's state.
		this.selectStack.push(select);
		this.lastExpressionStack.push(new ObjectContainer<Expression>());
		this.rowNumSortExpressionStack.push(new RowNumSortExpression(selectClass));

		if (ctx.column_list() != null) {

			for (Column_nameContext cn : ctx.column_list().column_name()) {
				String columnEsc = "";
				// A backticked column records "`" as its escape string, and a plain column records
				// the empty string.
				if (!cn.BACKTICK().isEmpty()) {
					columnEsc = "`";
				}
				
				select.addColumn(cn.ID().getText(), columnEsc);
			}
		}
	}

	@Override
	public void exitSelect_statement(Select_statementContext ctx) {
		// The holder is empty when no WHERE condition was built. Otherwise its object must be the
		// identical instance on top of expressionStack; a different object means the stacks
		// drifted out of step.
		this.lastSelect = this.selectStack.pop();
		ObjectContainer<Expression> container = this.lastExpressionStack.pop();
		if (container.getObject() != null) {
			if (container.getObject() != this.expressionStack.pop()) {
				throw new IllegalOperationException("Internal Error");
			}
			this.lastSelect.setExpression(container.getObject());
		}
		
		RowNumSortExpression<?> rowNumSortExpression = this.rowNumSortExpressionStack.pop();
		this.lastSelect.setRowNumSortExpression(rowNumSortExpression);
		
		// An empty stack means this was the outermost select, so it receives the whole query and
		// every inner select. An inner select is queued and finalized with the text of its own
		// parse subtree.
		if (selectStack.empty()) {
			this.lastSelect.finalize(topLevelSqlQuery, this.innerSelectList);			
		} else {			
			this.innerSelectList.add(this.lastSelect);
			this.lastSelect.finalize(ctx.getText(), null);
		}
	}

	
	/**
	 * No work is needed on entry; the ORDER BY data is read at exit, once the whole clause has
	 * been parsed.
	 */
	@Override
	public void enterOrder_clause(Order_clauseContext ctx) {
	}

	/**
	 * Builds three parallel lists, one entry per sort column, and stores the comparator on the
	 * current select's RowNumSortExpression. Example: "ORDER BY a DESC, `b`" gives columns [a, b],
	 * directions [DESC, ASC] and escapes ["", "`"]. A column with no DESC token sorts ascending.
	 */
	@Override
	public void exitOrder_clause(Order_clauseContext ctx) {

		RowNumSortExpression rowNumSortExpression = this.rowNumSortExpressionStack.peek();
		List<String> columnList = new LinkedList<String>();
		List<String> columnEscList = new LinkedList<String>();
		List<EntryComparator.Type> types = new LinkedList<EntryComparator.Type>();
		Column_sort_listContext colList = ctx.column_sort_list();
		for(Column_sort_nameContext cn : colList.column_sort_name()) {
			String columnEsc = "";
			if (!cn.BACKTICK().isEmpty()) {
				columnEsc = "`";
			}
			
			columnList.add(cn.ID().getText());
			columnEscList.add(columnEsc);
			Type type = cn.DESC() != null ? Type.DESC : Type.ASC;
			types.add(type);
		}
		
		EntryComparator comparator = new EntryComparator<>(this.selectStack.peek().getTableClass(), EntryComparator.Type.ASC, columnList, types, columnEscList);
		rowNumSortExpression.setComparator(comparator);
	}

	@Override
	public void enterColumn_list(Column_listContext ctx) {

	}
	
	@Override
	public void exitColumn_list(Column_listContext ctx) {

	}

	@Override
	public void enterColumn_name(Column_nameContext ctx) {

	}
	
	@Override
	public void exitColumn_name(Column_nameContext ctx) {

	}

	@SuppressWarnings("unchecked")
	@Override
	public void enterRownum_bool_primary(Rownum_bool_primaryContext ctx) {
		
		RowNumSortExpression rowNumSortExpression = this.rowNumSortExpressionStack.peek();
		if (rowNumSortExpression == null) {
			rowNumSortExpression = new RowNumSortExpression(this.selectStack.peek().getTableClass());
		}
		// != would exclude one row from the middle, which a single low/high pair cannot express.
		if (ctx.relational_op().NOT_EQ() != null) {
			throw new IllegalArgumentException("ROWNUM != Is Not Supported");
		}
		// Integer.valueOf throws NumberFormatException for a number outside the int range.
		Integer limit = Integer.valueOf(ctx.INTEGER_NUM().getText());
		if (ctx.relational_op().EQ() != null) {
			rowNumSortExpression.setHighLimit(limit + 1);
			rowNumSortExpression.setLowLimit(limit);
			return;
		} else {
			if (ctx.relational_op().LET() != null) {
				rowNumSortExpression.setHighLimit(limit + 1);
			}
			if (ctx.relational_op().LTH() != null) {
				rowNumSortExpression.setHighLimit(limit);
			}
			if (ctx.relational_op().GET() != null) {
				rowNumSortExpression.setLowLimit(limit);	
			}
			if (ctx.relational_op().GTH() != null) {
				rowNumSortExpression.setLowLimit(limit + 1);
			}
		}
	}


	@Override
	public void exitRownum_bool_primary(Rownum_bool_primaryContext ctx) {
		
	}

	@Override
	public void enterSelect_expression(Select_expressionContext ctx) {

	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void exitSelect_expression(Select_expressionContext ctx) {
		

		Stack<Expression> reverseStack = new Stack<Expression>();
		for (int i = 0; i < ctx.OR().size(); i++) {
			reverseStack.push(this.expressionStack.pop());
		}
		while(reverseStack.size() > 0) {
			Expression<T> exp1 = this.expressionStack.pop();
			Expression<T> exp2 = reverseStack.pop();
			ExpressionOr<T> orExp = new ExpressionOr<T>(exp1, exp2);
			this.expressionStack.push(orExp);
			this.lastExpressionStack.peek().setObject(orExp);
		}		
	}

	
	@Override
	public void enterSelect_expression_and(Select_expression_andContext ctx) {

	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void exitSelect_expression_and(Select_expression_andContext ctx) {

		Stack<Expression> reverseStack = new Stack<Expression>();
		for (int i = 0; i < ctx.AND().size(); i++) {
			reverseStack.push(this.expressionStack.pop());
		}
		while(reverseStack.size() > 0) {
			Expression<T> exp1 = this.expressionStack.pop();
			Expression<T> exp2 = reverseStack.pop();
			ExpressionAnd<T> andExp = new ExpressionAnd<T>(exp1, exp2);
			this.expressionStack.push(andExp);
			this.lastExpressionStack.peek().setObject(andExp);
		}
	}

	@Override
	public void enterSelect_expression_list(Select_expression_listContext ctx) {
		
	}
	
	@Override
	public void exitSelect_expression_list(Select_expression_listContext ctx) {

		this.lastExpressionStack.peek().getObject().setNeedsBracket(true);
	}

	@Override
	public void enterColumn_bool_primary(Column_bool_primaryContext ctx) {
		
	}
	
	@Override
	public void exitColumn_bool_primary(Column_bool_primaryContext ctx) {

		OperatorType operator = null;
		LiteralValueType type = null;
		String value = null;

		if (ctx.IS() != null && ctx.NOT() != null && ctx.NULL() != null) {
			operator = OperatorType.IS_NOT_NULL;
			type = LiteralValueType.NULL;
			value = "NULL";
		} else if (ctx.IS() != null && ctx.NULL() != null) {
			operator = OperatorType.IS_NULL;
			type = LiteralValueType.NULL;
			value = "NULL";
		} else if (ctx.NOT() != null && ctx.LIKE() != null) {
			operator = OperatorType.NOT_LIKE;
			type = LiteralValueType.STRING;
			value = getLiteralValue(ctx.literal_value());
		} else if (ctx.LIKE() != null) {
			operator = OperatorType.LIKE;
			type = LiteralValueType.STRING;
			value = getLiteralValue(ctx.literal_value());
		} else {
			if (ctx.relational_op() == null) {
				throw new IllegalArgumentException("Relational Operator Expected");
			}
			if (ctx.relational_op().EQ() != null) {
				operator = OperatorType.EQ;
				type = getExpressionType(ctx.literal_value());
				value = getLiteralValue(ctx.literal_value());
			} else if (ctx.relational_op().LTH() != null) {
				operator = OperatorType.LTH;
				type = getExpressionType(ctx.literal_value());
				value = getLiteralValue(ctx.literal_value());
			} else if (ctx.relational_op().GTH() != null) {
				operator = OperatorType.GTH;
				type = getExpressionType(ctx.literal_value());
				value = getLiteralValue(ctx.literal_value());
			} else if (ctx.relational_op().NOT_EQ() != null) {
				operator = OperatorType.NOT_EQ;
				type = getExpressionType(ctx.literal_value());
				value = getLiteralValue(ctx.literal_value());
			} else if (ctx.relational_op().LET() != null) {
				operator = OperatorType.LET;
				type = getExpressionType(ctx.literal_value());
				value = getLiteralValue(ctx.literal_value());
			} else if (ctx.relational_op().GET() != null) {
				operator = OperatorType.GET;
				type = getExpressionType(ctx.literal_value());
				value = getLiteralValue(ctx.literal_value());
			} else {
				throw new IllegalArgumentException("Operator Not Handled: " + ctx.relational_op());
			}
		}
		String columnName = ctx.column_name().ID().getText();

		// The column is resolved on the innermost select's table class. An unknown name fails
		// here, before any expression is pushed.
		Class<?> outerColumn = PojoUtil.getColumnClass(this.selectStack.peek().getTableClass(), columnName);
		if (outerColumn == null) {
			throw new IllegalArgumentException("Column " + columnName + " not found.");
		} 
		// NULL checks carry only the placeholder text "NULL", so only real literals go through the
		// conversion check.
		if (type != LiteralValueType.NULL) {
			// Validate the value against the column type.
			Util.createColumnObject(value, outerColumn, type);			
		}
		String columnEsc = "";
		if (!ctx.column_name().BACKTICK().isEmpty()) {
			columnEsc = "`";
		}
		@SuppressWarnings("unchecked")
		ExpressionBoolean<T> booleanExpression = new ExpressionBoolean<T>(this.selectStack.peek().getTableClass(), operator, ctx.column_name().ID().getText(), type, value, columnEsc);
		// The leaf is pushed for a later AND/OR fold and is recorded as the latest expression, so
		// a lone condition is still found at select exit.
		this.expressionStack.push(booleanExpression);
		this.lastExpressionStack.peek().setObject(booleanExpression);
	}

	/**
	 * String literals are unquoted through Util.unquote; numbers and booleans keep their token
	 * text, so 42 stays "42".
	 */
	private String getLiteralValue(Literal_valueContext cntx) {
		if (cntx.string_literal() == null) {
			return (cntx.getText());
		} else {
			return (Util.unquote(cntx.getText()));
		}
	}

	/**
	 * Maps the literal's kind to a value type. A literal that is none of string, boolean or number
	 * is rejected.
	 */
	private LiteralValueType getExpressionType(Literal_valueContext cntx) {
		if (cntx.string_literal() != null) {
			return (LiteralValueType.STRING);
		} else if (cntx.boolean_literal() != null) {
			return (LiteralValueType.BOOLEAN);
		} else if (cntx.number_literal() != null) {
			return (LiteralValueType.NUMBER);
		} else {
			throw new IllegalArgumentException("Unkown literal type.");
		}
	}

	@Override
	public void enterExpression(ExpressionContext ctx) {
		
	}
	@Override
	public void exitExpression(ExpressionContext ctx) {

	}

	/**
	 * These generic hooks are not used; all work is done in the rule-specific callbacks.
	 */
	@Override
	public void enterEveryRule(ParserRuleContext ctx) {

	}
	
	@Override
	public void exitEveryRule(ParserRuleContext ctx) {

	}

	/**
	 * Syntax errors already abort in the constructor through the bail strategy, so no handling is
	 * done here.
	 */
	@Override
	public void visitErrorNode(ErrorNode node) {

	}

	@Override
	public void visitTerminal(TerminalNode node) {

	}

	@Override
	public void enterRelational_op(Relational_opContext ctx) {
		
	}
	
	@Override
	public void exitRelational_op(Relational_opContext ctx) {

	}

	@Override
	public void enterString_literal(String_literalContext ctx) {

	}
	
	@Override
	public void exitString_literal(String_literalContext ctx) {
		
	}

	@Override
	public void enterNumber_literal(Number_literalContext ctx) {

	}
	
	@Override
	public void exitNumber_literal(Number_literalContext ctx) {
		
	}

	@Override
	public void enterBoolean_literal(Boolean_literalContext ctx) {

	}
	
	@Override
	public void exitBoolean_literal(Boolean_literalContext ctx) {
		
	}

	@Override
	public void enterLiteral_value(Literal_valueContext ctx) {

	}
	
	@Override
	public void exitLiteral_value(Literal_valueContext ctx) {
		
	}

	@Override
	public void enterTable_name(Table_nameContext ctx) {

	}
	@Override
	public void exitTable_name(Table_nameContext ctx) {
		
	}
	
	@Override
	public void enterWhere_clause(Where_clauseContext ctx) {

	}
	@Override
	public void exitWhere_clause(Where_clauseContext ctx) {

	}
	@Override
	public void enterRownum_expression(Rownum_expressionContext ctx) {

	}
	@Override
	public void exitRownum_expression(Rownum_expressionContext ctx) {

	}
	@Override
	public void enterString_literal_list(String_literal_listContext ctx) {

	}
	@Override
	public void exitString_literal_list(String_literal_listContext ctx) {

	}
	@Override
	public void enterNumber_literal_list(Number_literal_listContext ctx) {

	}
	@Override
	public void exitNumber_literal_list(Number_literal_listContext ctx) {

	}
	@Override
	public void enterBoolean_literal_list(Boolean_literal_listContext ctx) {

	}
	@Override
	public void exitBoolean_literal_list(Boolean_literal_listContext ctx) {

	}
	@Override
	public void enterLiteral_list(Literal_listContext ctx) {

	}
	@Override
	public void exitLiteral_list(Literal_listContext ctx) {

	}
	@Override
	public void enterColumn_in_expression(Column_in_expressionContext ctx) {

	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void exitColumn_in_expression(Column_in_expressionContext ctx) {
		Select<T> select = this.selectStack.peek();
		String columnName = ctx.column_name().ID().getText();
		Class<?> outerColumn = PojoUtil.getColumnClass(select.getTableClass(), columnName);
		if (outerColumn == null) {
			throw new IllegalArgumentException("Column " + columnName + " not found.");
		} 
		String columnEsc = "";
		if (!ctx.column_name().BACKTICK().isEmpty()) {
			columnEsc = "`";
		}

		
		ExpressionIn<T> expressionIn = new ExpressionIn<T>(select.getTableClass(), columnName, ctx.NOT() != null, columnEsc);
		// The inner select_statement is a child of this rule, so its exit has already run and
		// lastSelect holds it.
		if (ctx.select_statement() != null) {
			// Inner select, but needs only 1 column.
			if (this.lastSelect.getColumnNames().size() != 1) {
				throw new IllegalArgumentException("Inner select needs exectly one column to be selected. ");
			}
			Class inner = PojoUtil.getColumnClass(this.lastSelect.getTableClass(), (String) this.lastSelect.getColumnNames().get(0));	// There is one				
			if (!inner.equals(outerColumn)) {
				throw new IllegalArgumentException("Inner select column type mismatch");
			}
			expressionIn.setInnerSelect(this.lastSelect);
		} else if (ctx.literal_list() != null) {

			// Flatten for easy parsing:
			List<String> columnValuesString = new LinkedList<String>();
			// This value never survives the branches: each literal kind replaces it, and any other
			// case throws.
			LiteralValueType columnType = LiteralValueType.NULL; // Default
			Literal_listContext lc = ctx.literal_list();
			// A list holds a single literal kind. Values are flattened to strings, with quotes
			// removed from string literals only.
			if (lc.string_literal_list() != null) {
				columnType = LiteralValueType.STRING;
				for(String_literalContext sc : lc.string_literal_list().string_literal()) {
					columnValuesString.add(Util.unquote(sc.getText()));
				}
			} else if (lc.boolean_literal_list() != null) {
				columnType = LiteralValueType.BOOLEAN;
				for(Boolean_literalContext sc : lc.boolean_literal_list().boolean_literal()) {
					columnValuesString.add(sc.getText());
				}
			} else if (lc.number_literal_list() != null) {
				columnType = LiteralValueType.NUMBER;
				for(Number_literalContext sc : lc.number_literal_list().number_literal()) {
					columnValuesString.add(sc.getText());
				}
			} else {
				throw new IllegalArgumentException("Unkonw Literal Value");
			}
			// Validate each value against the column type.
			for(String s : columnValuesString) {
				Util.createColumnObject(s, outerColumn, columnType);
			}
			expressionIn.setLiteralColumnValues(columnValuesString, columnType);
		} else {
			throw new IllegalArgumentException("Unkonw IN argument");
		}
		// The IN expression joins the AND/OR fold like any other leaf.
		this.expressionStack.push(expressionIn);
		this.lastExpressionStack.peek().setObject(expressionIn);
	}

	@Override
	public void enterTop_select(Top_selectContext ctx) {

	}
	@Override
	public void exitTop_select(Top_selectContext ctx) {

	}
	@Override
	public void enterColumn_sort_name(Column_sort_nameContext ctx) {

	}
	@Override
	public void exitColumn_sort_name(Column_sort_nameContext ctx) {

	}
	@Override
	public void enterColumn_sort_list(Column_sort_listContext ctx) {

	}
	@Override
	public void exitColumn_sort_list(Column_sort_listContext ctx) {

	}
	@Override
	public void enterSelect_expression_atom(Select_expression_atomContext ctx) {

	}
	@Override
	public void exitSelect_expression_atom(Select_expression_atomContext ctx) {

	}
	@Override
	public void enterColumn_bool_column(Column_bool_columnContext ctx) {

	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void exitColumn_bool_column(Column_bool_columnContext ctx) {
		OperatorType operator = null;
		
		if (ctx.relational_op() == null) {
			throw new IllegalArgumentException("Relational Operator Expected");
		}
		if (ctx.relational_op().EQ() != null) {
			operator = OperatorType.EQ;
		} else if (ctx.relational_op().LTH() != null) {
			operator = OperatorType.LTH;
		} else if (ctx.relational_op().GTH() != null) {
			operator = OperatorType.GTH;
		} else if (ctx.relational_op().NOT_EQ() != null) {
			operator = OperatorType.NOT_EQ;
		} else if (ctx.relational_op().LET() != null) {
			operator = OperatorType.LET;
		} else if (ctx.relational_op().GET() != null) {
			operator = OperatorType.GET;
		} else {
			throw new IllegalArgumentException("Operator Not Handled: " + ctx.relational_op());
		}
		String columnNameL = ctx.column_name(0).ID().getText();
		String columnNameR = ctx.column_name(1).ID().getText();

		// Both columns are resolved on the same table class, and each missing name is reported
		// separately.
		Class<?> outerColumnL = PojoUtil.getColumnClass(this.selectStack.peek().getTableClass(), columnNameL);
		if (outerColumnL == null) {
			throw new IllegalArgumentException("Column " + columnNameL + " not found.");
		} 
		Class<?> outerColumnR = PojoUtil.getColumnClass(this.selectStack.peek().getTableClass(), columnNameR);
		if (outerColumnR == null) {
			throw new IllegalArgumentException("Column " + columnNameR + " not found.");
		}
		
		String columnEscL = "";
		if (!ctx.column_name(0).BACKTICK().isEmpty()) {
			columnEscL = "`";
		}
		String columnEscR = "";
		if (!ctx.column_name(1).BACKTICK().isEmpty()) {
			columnEscR = "`";
		}
		
		@SuppressWarnings("unchecked")
		ExpressionBooleanColumn<T> booleanExpression = new ExpressionBooleanColumn<T>(
				this.selectStack.peek().getTableClass(), operator, columnNameL, columnEscL, columnNameR, columnEscR);
		// The result is pushed and recorded like a literal comparison, so AND/OR folding treats
		// both kinds alike.
		this.expressionStack.push(booleanExpression);
		this.lastExpressionStack.peek().setObject(booleanExpression);
	}

	
	
	
	
}
