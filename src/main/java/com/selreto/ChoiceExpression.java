/*
 * Expression node whose constructor takes a choice, a question scope and a branch; it dispatches
 * itself to visitors.
 */
package com.selreto;

final class ChoiceExpression extends ExpressionNode {
    ChoiceExpression(Model model, ExpressionNode choice, Scope question, ExpressionNode its) {
        super(model);
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }
}
