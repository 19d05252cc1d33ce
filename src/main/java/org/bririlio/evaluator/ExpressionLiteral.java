package org.bririlio.evaluator;

import java.math.BigDecimal;

/** A leaf literal expression atom, contains a BigDecimal value */
public class ExpressionLiteral implements Expression {
    private static final long serialVersionUID = -6685891984096873580L;

    BigDecimal value;

    /** Use brackets around the expression for display */
    boolean needsBracket;

    /**
     * value must be non-null, because calculate returns it as is and format calls toString on it.
     */
    public ExpressionLiteral(BigDecimal value) {
        this.value = value;
    }

    /**
     * A literal holds no variables, so setting variables and clearing leave it unchanged.
     */
    @Override
    public void setVariable(String variable, BigDecimal value, String alias) {}

    @Override
    public void setVariable(String variable, Evaluator subFunction, String alias) {}

    @Override
    public void clear() {}

    @Override
    public BigDecimal calculate(int scale) {
        return value;
    }

    /**
     * @param format   desired format of the variable
     * @param scale    scale of decimal places
     * @param accuracy number of significant digits variable values are rounded to
     */
    @Override
    public String format(EvaluatorFormat format, int scale, int accuracy) {
        // format, scale and accuracy are ignored: the value prints exactly as stored, so 2.50
        // stays "2.50" and is not rounded.
        if (needsBracket) {
            return "( " + value.toString() + " )";
        } else {
            return value.toString();
        }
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
