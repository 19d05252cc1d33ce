/*
 * Declares the callbacks an ANTLR parse-tree walk invokes for the evaluator grammar, one enter and
 * one exit method per rule context, from number literals up to expression lists. A walker calls
 * enter before visiting a node's children and exit after them, so an exit handler can rely on its
 * whole subtree having been walked already.
 */
package org.bririlio.evaluator;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * Extending ParseTreeListener also obliges implementers to provide visitTerminal, visitErrorNode,
 * enterEveryRule and exitEveryRule.
 */
public interface EvaluatorListener extends ParseTreeListener {

    void enterNumber_literal(EvaluatorParser.Number_literalContext ctx);

    void exitNumber_literal(EvaluatorParser.Number_literalContext ctx);

    void enterTimes_slash(EvaluatorParser.Times_slashContext ctx);

    void exitTimes_slash(EvaluatorParser.Times_slashContext ctx);

    void enterPlus_minus(EvaluatorParser.Plus_minusContext ctx);

    void exitPlus_minus(EvaluatorParser.Plus_minusContext ctx);

    void enterExpression(EvaluatorParser.ExpressionContext ctx);

    void exitExpression(EvaluatorParser.ExpressionContext ctx);

    void enterExpression_plus_minus(EvaluatorParser.Expression_plus_minusContext ctx);

    void exitExpression_plus_minus(EvaluatorParser.Expression_plus_minusContext ctx);

    void enterExpression_times_slash(EvaluatorParser.Expression_times_slashContext ctx);

    void exitExpression_times_slash(EvaluatorParser.Expression_times_slashContext ctx);

    void enterExpression_atom(EvaluatorParser.Expression_atomContext ctx);

    void exitExpression_atom(EvaluatorParser.Expression_atomContext ctx);

    void enterExpression_list(EvaluatorParser.Expression_listContext ctx);

    void exitExpression_list(EvaluatorParser.Expression_listContext ctx);
}
