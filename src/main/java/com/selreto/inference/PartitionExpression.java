package com.selreto.inference;

final class PartitionExpression extends BaseExpression {

    final PatternRoot head;
    final BaseExpression tail;

    PartitionExpression(TokenKind kind, Expression token, PatternRoot str, Expression token2, BaseExpression children) {
        super(kind);

        this.head = str;
        this.tail = children;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visitCast(this);
    }
}
