/*
 * Expression node whose accept method routes to visitPairNode and returns whatever that visitor
 * method produces.
 */
package com.selreto;

final class PairNode extends AbstractExpression {

    PairNode(Model m, Scope context, ExpressionNode expression, Scope parent) {
        super(m);
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visitPairNode(this);
    }
}
