package org.bririlio.evaluator;

/**
 * How variables print: their value, their alias, or both.
 */
public enum EvaluatorFormat {
    VALUE, ID, ID_AND_VALUE, ID_AND_VALUE_IF_SET
}
