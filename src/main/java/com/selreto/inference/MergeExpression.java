package com.selreto.inference;

final class MergeExpression extends BaseExpression {

    final BaseExpression first;
    final BaseExpression second;
    final BaseExpression third;

    MergeExpression(TokenKind kind, BaseExpression source, Expression token, BaseExpression y, Expression token2, BaseExpression z) {
        super(kind);

        this.first = source;
        this.second = y;
        this.third = z;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visitConditional(this);
    }
}
