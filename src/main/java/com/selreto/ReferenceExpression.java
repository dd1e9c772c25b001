/*
 * Expression node that takes a base node and a holder and dispatches itself to visitors.
 */
package com.selreto;

final class ReferenceExpression extends ExpressionNode {
    ReferenceExpression(Model model, BaseNode node, Holder expression) {
        super(model);
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }
}
