/*
 * Exercises Evaluator end to end. It covers parsing, plain and sub-evaluator variables with
 * aliases, calculation at a set scale, and formatting in every EvaluatorFormat. It also checks
 * that malformed text is rejected at construction and that unset variables are rejected at
 * calculation.
 */
package org.bririlio.evaluator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import org.bririlio.exception.IllegalOperationException;
import org.junit.jupiter.api.Test;

/** Arithmetic expressions. */
class EvaluatorTest {

    @Test
    void calculatesAndFormatsAnExpression() {
        Evaluator evaluator = new Evaluator("10 - 2 - 3 * (a + b) / 4", 2, 0);
        evaluator.setVariable("a", BigDecimal.ONE);
        evaluator.setVariable("b", new BigDecimal("3"), "bee");
        // With a=1 and b=3: 10 - 2 = 8, then 3 * 4 = 12 and 12 / 4 = 3, then 8 - 3 = 5, shown at
        // scale 2 as 5.00.
        assertEquals(new BigDecimal("5.00"), evaluator.calculate());
        // ID prints an alias where one was given, so b shows as bee, and the bare name otherwise,
        // as for a.
        assertEquals("10 - 2 - 3 * ( a + bee ) / 4", evaluator.format(EvaluatorFormat.ID));
        assertEquals("10 - 2 - 3 * ( 1 + 3 ) / 4", evaluator.format(EvaluatorFormat.VALUE));
        assertEquals("10 - 2 - 3 * ( a(1) + bee(3) ) / 4", evaluator.format(EvaluatorFormat.ID_AND_VALUE));
        evaluator.clear();
        // After clear no variable is set, so IF_SET prints only names, and calculate and VALUE
        // formatting both fail.
        assertEquals("10 - 2 - 3 * ( a + b ) / 4", evaluator.format(EvaluatorFormat.ID_AND_VALUE_IF_SET));
        assertThrows(IllegalOperationException.class, evaluator::calculate);
        assertThrows(IllegalOperationException.class, () -> evaluator.format(EvaluatorFormat.VALUE));
    }

    @Test
    void precedenceLeftFoldAndScale() {
        // BigDecimal equality includes scale, so the expected strings fix it. 8 / 4 / 2 is 1.000
        // because division rounds to scale 3, while 10 - 2 - 3 stays 5 and 2.5 * 2 is 5.0.
        Object[][] cases = {
            { "2 + 3 * 4", "14" },
            { "(2 + 3) * 4", "20" },
            { "8 / 4 / 2", "1.000" },
            { "10 - 2 - 3", "5" },
            { "1 / 3", "0.333" },
            { "2.5 * 2", "5.0" },
            { "((7))", "7" },
        };
        for (Object[] c : cases) {
            assertEquals(new BigDecimal((String) c[1]), new Evaluator((String) c[0], 3, 0).calculate(), (String) c[0]);
        }
    }

    @Test
    void subEvaluatorsAliasesAndAccuracy() {
        Evaluator rate = new Evaluator("x * 2");
        rate.setVariable("x", new BigDecimal("1.5"));
        Evaluator total = new Evaluator("base + rate", 2, 4);
        total.setVariable("base", new BigDecimal("123.456"));
        total.setVariable("rate", rate, "double");
        // 123.456 + 1.5 * 2 = 126.456. With no division the scale of 2 is not applied, so
        // calculate keeps all three decimals.
        assertEquals(new BigDecimal("126.456"), total.calculate());
        // Accuracy 4 prints 123.456 as 123.5, four significant digits, and the sub-evaluator is
        // printed inside brackets.
        assertEquals("123.5 + (1.5 * 2)", total.format(EvaluatorFormat.VALUE));
        assertEquals("base(123.5) + double(x(1.5) * 2)", total.format(EvaluatorFormat.ID_AND_VALUE));
        // Setting rate again to a plain value without an alias drops double, so ID prints rate.
        total.setVariable("rate", BigDecimal.ONE);
        assertEquals("base + rate", total.format(EvaluatorFormat.ID));
    }

    @Test
    void badTextThrowsIllegalArgumentException() {
        // Empty text, a dangling operator, an unknown symbol, an unclosed bracket, two adjacent
        // numbers, a leading operator and -1 each fail to parse, so there is no unary minus.
        for (String text : new String[] { "", "10 +", "a $ b", "(1", "1 2", "* 3", "-1" }) {
            assertThrows(IllegalArgumentException.class, () -> new Evaluator(text), text);
        }
    }
}
