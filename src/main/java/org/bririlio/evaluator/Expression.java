package org.bririlio.evaluator;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Node of a parsed arithmetic expression.
 */
public interface Expression extends Serializable {
    /**
     * Sets the variable to a value.
     * <p>
     * Does nothing if the variable does not exist in this expression
     *
     * @param variable variable name
     * @param value    BigDecimal value to be set for the variable
     * @param alias    function used to calculate the value, can be null
     */
    void setVariable(String variable, BigDecimal value, String alias);

    /**
     * Sets the variable to be calculated by another Evaluator.
     * <p>
     * Does nothing if the variable does not exist in this expression
     *
     * @param variable     variable name
     * @param subFunction evaluator with a defined calculated result
     * @param alias        function used to calculate the value, can be null
     */
    void setVariable(String variable, Evaluator subFunction, String alias);

    /** clear everything */
    void clear();

    /**
     * @param scale scale of decimal places
     * @return value of this expression
     */
    BigDecimal calculate(int scale);

    /**
     * @param format   desired format of the variable
     * @param scale    scale of decimal places
     * @param accuracy number of significant digits variable values are rounded to
     * @return result of this expression
     */
    String format(EvaluatorFormat format, int scale, int accuracy);

    /**
     * Enables or disables display of encapsulation brackets
     *
     * @param needsBracket flag for displaying brackets
     */
    void setNeedsBracket(boolean needsBracket);
}
