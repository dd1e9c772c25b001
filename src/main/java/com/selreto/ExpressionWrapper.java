/*
 * Typed expression that wraps one operand node for visitors; the expectation scope is accepted,
 * but only the operand is stored.
 */
package com.selreto;

final class ExpressionWrapper extends TypedExpression {
    ExpressionWrapper(Model model, Scope expectation, ExpressionNode operand) {
        super(model);
        this.operand = operand;
    }

    final ExpressionNode operand;

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }
}
