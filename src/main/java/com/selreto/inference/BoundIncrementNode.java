/*
 * Expression node that keeps only its token kind and sends visitors to their bound-increment
 * handler.
 */
package com.selreto.inference;

final class BoundIncrementNode extends PrimaryNode {

    BoundIncrementNode(final TokenKind kind, final Expression condition, final Expression left, final PrimaryNode right) {
        super(kind);
    }

    @Override
    public final <TResult> TResult accept(final ExpressionVisitor<TResult> visitor) {
        return visitor.visitBoundIncrementNode(this);
    }
}
