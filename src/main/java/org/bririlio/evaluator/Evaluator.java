package org.bririlio.evaluator;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Stack;
import java.util.function.IntFunction;

import org.antlr.v4.runtime.BailErrorStrategy;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.antlr.v4.runtime.tree.ParseTreeWalker;

/**
 * An arithmetic expression parsed from text, such as "10 - 2 - 3 * (a + b) / 4". Names are
 * variables that are set before calculate; * and / bind tighter than + and -, and both fold left
 * to right. Division is rounded to the scale; formatted values to the accuracy (significant
 * digits, 0 for none).
 */
public class Evaluator implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final int DEFAULT_SCALE = 10;

    final Expression expression;
    final int scale;
    final int accuracy;

    public Evaluator(String text) {
        this(text, DEFAULT_SCALE, 0);
    }

    /**
     * @throws IllegalArgumentException if the text is not an expression
     */
    public Evaluator(String text, int scale, int accuracy) {
        this.scale = scale;
        this.accuracy = accuracy;
        EvaluatorLexer lexer = new EvaluatorLexer(CharStreams.fromString(text));
        EvaluatorParser parser = new EvaluatorParser(new CommonTokenStream(lexer));
        // Stops at the first syntax error instead of recovering.
        parser.setErrorHandler(new BailErrorStrategy());
        EvaluatorParser.ExpressionContext context;
        try {
            context = parser.expression();
        } catch (ParseCancellationException ex) {
            throw new IllegalArgumentException("Syntax Error: " + text, ex);
        }
        Builder builder = new Builder();
        new ParseTreeWalker().walk(builder, context);
        this.expression = builder.stack.pop();
    }

    public void setVariable(String variable, BigDecimal value) {
        expression.setVariable(variable, value, null);
    }

    public void setVariable(String variable, BigDecimal value, String alias) {
        expression.setVariable(variable, value, alias);
    }

    public void setVariable(String variable, Evaluator subFunction) {
        expression.setVariable(variable, subFunction, null);
    }

    public void setVariable(String variable, Evaluator subFunction, String alias) {
        expression.setVariable(variable, subFunction, alias);
    }

    /** Unsets every variable. */
    public void clear() {
        expression.clear();
    }

    /**
     * @throws org.bririlio.exception.IllegalOperationException if a variable is not set
     */
    public BigDecimal calculate() {
        return expression.calculate(scale);
    }

    public String format(EvaluatorFormat format) {
        return expression.format(format, scale, accuracy);
    }

    /**
     * Folds the walked tree into Expression nodes on a stack; at the end the stack holds the root.
     */
    static class Builder extends EvaluatorBaseListener {
        final Stack<Expression> stack = new Stack<Expression>();

        @Override
        public void exitNumber_literal(EvaluatorParser.Number_literalContext ctx) {
            stack.push(new ExpressionLiteral(new BigDecimal(ctx.getText())));
        }

        @Override
        public void exitExpression_atom(EvaluatorParser.Expression_atomContext ctx) {
            if (ctx.ID() != null) {
                stack.push(new ExpressionVariable(ctx.ID().getText()));
            }
        }

        @Override
        public void exitExpression_list(EvaluatorParser.Expression_listContext ctx) {
            stack.peek().setNeedsBracket(true);
        }

        @Override
        public void exitExpression_times_slash(EvaluatorParser.Expression_times_slashContext ctx) {
            fold(ctx.times_slash().size(), i -> ctx.times_slash(i).getText());
        }

        @Override
        public void exitExpression_plus_minus(EvaluatorParser.Expression_plus_minusContext ctx) {
            fold(ctx.plus_minus().size(), i -> ctx.plus_minus(i).getText());
        }

        /**
         * The operands of n operators are the top n + 1 nodes; a op b op c becomes (a op b) op c.
         */
        private void fold(int n, IntFunction<String> operator) {
            Stack<Expression> reverseStack = new Stack<Expression>();
            for (int i = 0; i < n; i++) {
                reverseStack.push(stack.pop());
            }
            for (int i = 0; i < n; i++) {
                Expression left = stack.pop();
                stack.push(new ExpressionAtom(left, toOperator(operator.apply(i)), reverseStack.pop()));
            }
        }

        private static ExpressionAtom.Operator toOperator(String text) {
            for (ExpressionAtom.Operator op : ExpressionAtom.Operator.values()) {
                if (op.getStringValue().equals(text)) {
                    return op;
                }
            }
            throw new IllegalArgumentException("Unknown operator " + text);
        }
    }
}
