package com.selreto.inference;

final class PairExpression extends BaseExpression {

    final BaseExpression first;

    final BaseExpression second;

    PairExpression(TokenKind kind, BaseExpression first, Expression oper, BaseExpression second) {

        super(kind);

        this.first = first;
        this.second = second;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }
}
