package org.bririlio.evaluator;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import org.bririlio.exception.IllegalOperationException;

/**
 * A leaf variable expression atom, contains a BigDecimal value or another Evaluator object to be
 * calculated. An alias of variable name can be associated with the value
 */
public class ExpressionVariable implements Expression {
    private static final long serialVersionUID = 7007978235090311381L;

    /**
     * name of the variable
     */
    final String name;

    /**
     * alias of the variable, function call, etc used to calculate the value
     */
    String alias;

    /**
     * value to be associated with the variable
     */
    BigDecimal value;

    /**
     * if the value cannot be calculated an Evaluator with a value can be associated
     */
    Evaluator evaluatedValue;

    /**
     * use brackets around the expression for display
     */
    boolean needsBracket;

    /**
     * @param name name of the variable
     */
    public ExpressionVariable(String name) {
        // alias starts out as the name. It goes back to the name on clear or when a null alias is
        // given.
        this.name = name;
        alias = name;
    }

    /**
     * @param variable variable name
     * @param value    BigDecimal value to be set for the variable
     * @param alias    function used to calculate the value, can be null
     */
    @Override
    public void setVariable(String variable, BigDecimal value, String alias) {
        // variable must be non-null. Matching uses String.equals, so it is exact and
        // case-sensitive.
        if (variable.equals(name)) {
            // A plain value and a sub-evaluator exclude each other: setting one clears the other.
            this.value = value;
            this.evaluatedValue = null;
            if (alias == null) {
                this.alias = name;
            } else {
                this.alias = alias;
            }
        }
    }

    /**
     * Sets the variable to be calculated by another Evaluator.
     *
     * @param variable        variable name
     * @param evaluatedValue a defined function, with an evaluated result
     * @param alias           function used to calculate the value, can be null
     */
    @Override
    public void setVariable(String variable, Evaluator evaluatedValue, String alias) {
        if (variable.equals(name)) {
            // Clearing the plain value keeps calculate and format from preferring a stale number
            // over the new evaluator.
            this.value = null;
            this.evaluatedValue = evaluatedValue;
            if (alias == null) {
                this.alias = name;
            } else {
                this.alias = alias;
            }
        }
    }

    @Override
    public void clear() {
        this.alias = name;
        this.value = null;
        this.evaluatedValue = null;
    }

    /**
     * @param scale scale of decimal places
     * @return value of this expression
     */
    @Override
    public BigDecimal calculate(int scale) {
        // A plain value wins over a sub-evaluator. The scale is not passed on, so the
        // sub-evaluator uses its own calculate(). If neither is set, this throws.
        if (value != null) {
            return value;
        }
        if (evaluatedValue != null) {
            return evaluatedValue.calculate();
        }
        throw new IllegalOperationException("variable " + name + " is not set.");
    }

    /**
     * @param format   desired format of the variable
     * @param scale    scale of decimal places
     * @param accuracy number of significant digits the value is rounded to
     */
    @Override
    public String format(EvaluatorFormat format, int scale, int accuracy) {
        String lparen = needsBracket ? "( " : "";
        String rparen = needsBracket ? " )" : "";

        switch (format) {
            case VALUE: {
                if (evaluatedValue != null) {
                    // A sub-evaluator's text is always wrapped in "(" ")" here, whatever
                    // needsBracket says.
                    return "(" + evaluatedValue.format(format) + ")";
                } else {
                    if (value == null) {
                        throw new IllegalOperationException("variable " + name + " is not set.");
                    }
                    // accuracy counts significant digits, not decimal places. 123.456 becomes
                    // 123.5 at accuracy 4 and 1.2E+2 at accuracy 2, since toString switches to
                    // exponent form. An accuracy of 0 means no rounding.
                    BigDecimal ret = value.round(new MathContext(accuracy, RoundingMode.HALF_UP));
                    return lparen + ret.toString() + rparen;
                }
            }

            case ID_AND_VALUE: {
                if (evaluatedValue != null) {
                    return lparen + alias + "(" + evaluatedValue.format(format) + ")" + rparen;
                } else {
                    if (value == null) {
                        throw new IllegalOperationException("variable " + name + " is not set.");
                    }
                    BigDecimal ret = value.round(new MathContext(accuracy, RoundingMode.HALF_UP));
                    // Gives text such as "rate(1.5)", with the alias in front of the rounded
                    // value.
                    return lparen + alias + "(" + ret.toString() + ")" + rparen;
                }
            }

            case ID:
                return lparen + alias + rparen;

            // Works like ID_AND_VALUE, except that an unset variable prints just its alias instead
            // of throwing.
            case ID_AND_VALUE_IF_SET:
                if (evaluatedValue != null) {
                    return lparen + alias + "(" + evaluatedValue.format(format) + ")" + rparen;
                } else {
                    if (value == null) {
                        return lparen + alias + rparen;
                    }
                    BigDecimal ret = value.round(new MathContext(accuracy, RoundingMode.HALF_UP));
                    return lparen + alias + "(" + ret.toString() + ")" + rparen;
                }
        }

        // Any other format constant yields an empty string.
        return "";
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
