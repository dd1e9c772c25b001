/*
 * Node pairing a pattern with an expression, visited through visitCast; head stores the pattern
 * and tail the expression, and both tokens are dropped.
 */
package com.selreto.inference;

final class PartitionExpression extends BaseExpression {

    final PatternRoot head;
    final BaseExpression tail;

    PartitionExpression(TokenKind kind, Expression token, PatternRoot type, Expression token2, BaseExpression expression) {
        super(kind);

        this.head = type;
        this.tail = expression;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visitCast(this);
    }
}
