/*
 * Expression node that records only its token kind and sends visitors to the generic visit
 * overload.
 */
package com.selreto.inference;

final class ConcatExpression extends PrimaryNode {
    ConcatExpression(TokenKind kind, Expression token1, Expression token2, BaseExpression body, Expression token3) {
        super(kind);
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }
}
