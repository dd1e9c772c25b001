/*
 * Expression node built from a left expression and a token; it dispatches itself to visitors.
 */
package com.selreto;

final class QualifiedExpression extends ExpressionNode {
    QualifiedExpression(Model model, ExpressionNode left, Token token) {
        super(model);
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }
}
