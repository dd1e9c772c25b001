/*
 * Expression node that keeps only its operator token and dispatches visitors to visitAs, returning
 * their result.
 */
package com.selreto.inference;

final class LeafNode2 extends BaseExpression {
    LeafNode2(final TokenKind op, final SequenceExpression factory) {
        super(op);
    }

    @Override
    public final <TResult> TResult accept(final ExpressionVisitor<TResult> visitor) {
        return visitor.visitAs(this);
    }
}
