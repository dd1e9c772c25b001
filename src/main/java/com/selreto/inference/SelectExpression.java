package com.selreto.inference;

final class SelectExpression extends PrimaryNode {
    SelectExpression(TokenKind kind, Expression token1, Expression token2, BaseExpression source, Expression token3, PrimaryNode predicate) {
        super(kind);
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visitWhile(this);
    }
}
