/*
 * Node that keeps only its token kind, dropping every constructor operand, and sends visitors to
 * visitWhile.
 */
package com.selreto.inference;

final class SelectExpression extends PrimaryNode {
    SelectExpression(TokenKind kind, Expression token1, Expression token2, BaseExpression condition, Expression token3, PrimaryNode statement) {
        super(kind);
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visitWhile(this);
    }
}
