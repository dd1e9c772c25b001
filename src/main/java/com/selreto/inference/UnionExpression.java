/*
 * Node keeping only its token kind; visitors receive it through visitBreak.
 */
package com.selreto.inference;

final class UnionExpression extends PrimaryNode {

    UnionExpression(TokenKind kind, Expression token1, Expression token2) {
        super(kind);
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visitBreak(this);
    }
}
