/*
 * Typed expression that wraps one abstract expression for visitors; the expectation scope passed
 * in is not stored.
 */
package com.selreto;

final class WrappedExpression extends TypedExpression {

    final AbstractExpression expression;

    WrappedExpression(Model model, Scope expectation, AbstractExpression expression) {
        super(model);
        this.expression = expression;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }
}
