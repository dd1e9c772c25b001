/*
 * Conditional expression node keeping a condition plus its true and false results, dispatched to
 * visitConditional; both tokens are dropped.
 */
package com.selreto.inference;

final class MergeExpression extends BaseExpression {

    /**
     * first holds the condition, second the true result and third the false result.
     */
    final BaseExpression first;
    final BaseExpression second;
    final BaseExpression third;

    MergeExpression(TokenKind kind, BaseExpression condition, Expression token, BaseExpression whenTrue, Expression token2, BaseExpression whenFalse) {
        super(kind);

        this.first = condition;
        this.second = whenTrue;
        this.third = whenFalse;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visitConditional(this);
    }
}
