package org.bririlio.evaluator;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A branch expression atom, consists of two sub-expressions operand1 and operand2: exp := op1
 * operator op2
 */
public class ExpressionAtom implements Expression {
    private static final long serialVersionUID = -2804310178262424680L;

    /** branch operators */
    public enum Operator {
        TIMES("*"),
        SLASH("/"),
        PLUS("+"),
        MINUS("-");

        String stringValue;

        Operator(String value) {
            stringValue = value;
        }

        public String getStringValue() {
            return stringValue;
        }
    }

    /** two operands and operator */
    final Expression operand1, operand2;

    final Operator operator;

    /** use brackets around the expression for display */
    boolean needsBracket;

    /**
     * Both operands must be non-null, because every method passes straight through to them without
     * checking.
     */
    public ExpressionAtom(Expression operand1, Operator operator, Expression operand2) {
        this.operand1 = operand1;
        this.operator = operator;
        this.operand2 = operand2;
    }

    @Override
    public void setVariable(String variable, BigDecimal value, String alias) {
        operand1.setVariable(variable, value, alias);
        operand2.setVariable(variable, value, alias);
    }

    @Override
    public void setVariable(String variable, Evaluator subFunction, String alias) {
        operand1.setVariable(variable, subFunction, alias);
        operand2.setVariable(variable, subFunction, alias);
    }

    @Override
    public void clear() {
        operand1.clear();
        operand2.clear();
    }

    /**
     * @param scale scale of decimal places
     * @return operand1 operation operand2
     */
    @Override
    public BigDecimal calculate(int scale) {
        // The left operand is evaluated before the right one. If both contain unset variables, the
        // exception therefore names one from the left side.
        BigDecimal value1 = operand1.calculate(scale);
        BigDecimal value2 = operand2.calculate(scale);

        switch (operator) {
            case MINUS:
                return value1.subtract(value2);
            case PLUS:
                return value1.add(value2);
            case SLASH:
                // Only division uses scale: the quotient is rounded HALF_UP to scale decimal
                // places, so 1 / 3 at scale 2 gives 0.33. A zero divisor throws
                // ArithmeticException. Sums, differences and products keep their exact scale, so
                // 1.5 * 1.25 gives 1.875 whatever scale is.
                return value1.divide(value2, scale, RoundingMode.HALF_UP);
            case TIMES:
                return value1.multiply(value2);
        }
        return null;
    }

    /**
     * @param format   desired format of the variable
     * @param scale    scale of decimal places
     * @param accuracy number of significant digits variable values are rounded to
     */
    @Override
    public String format(EvaluatorFormat format, int scale, int accuracy) {
        String value1 = operand1.format(format, scale, accuracy);
        String value2 = operand2.format(format, scale, accuracy);

        // The brackets wrap the whole "op1 operator op2" text. Each operand adds its own brackets
        // only if its own flag is set.
        String lparen = needsBracket ? "( " : "";
        String rparen = needsBracket ? " )" : "";

        return lparen + value1 + " " + operator.getStringValue() + " " + value2 + rparen;
    }

    /**
     * Enables or disables display of encapsulation brackets
     *
     * @param needsBracket flag for displaying brackets
     */
    @Override
    public void setNeedsBracket(boolean needsBracket) {
        this.needsBracket = needsBracket;
    }
}
