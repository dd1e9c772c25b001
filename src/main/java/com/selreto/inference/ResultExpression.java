/*
 * Expression node dispatched to the generic visit that wraps its source condition in a Chain
 * inside a NodeList2 of base expressions.
 */
package com.selreto.inference;

final class ResultExpression extends ExpressionBase2 {

    Expression left;
    Expression right;
    private Condition source;

    ResultExpression(TokenKind kind, Expression left, Expression right, SelectExpression body) {
        super(kind);
    }

    /**
     * A new list is built on every call, so separate calls return separate instances.
     */
    public final NodeList2<BaseExpression> getSourceSequence() {
        return new NodeList2<BaseExpression>(new Chain<BaseExpression>(source));
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }
}
