/*
 * Expression node that keeps only its Model type, passed to ExpressionNode; accept dispatches to
 * the visitor's leaf overload.
 */
package com.selreto;

final class LeafExpression extends ExpressionNode {
    LeafExpression(Model type, Scope scope, AbstractExpressionNode descriptor) {
        super(type);
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.accept(this);
    }
}
