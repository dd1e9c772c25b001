/*
 * Expression node holding a condition, a token and a body, handed to visitors through
 * visitAssignment.
 */
package com.selreto.inference;

final class IfExpression extends BaseExpression {

    /**
     * Holds the condition argument; right holds the body argument.
     */
    final BaseExpression left;

    final Expression token;

    final BaseExpression right;

    IfExpression(TokenKind kind, BaseExpression condition, Expression token, BaseExpression body) {
        super(kind);

        this.left = condition;
        this.token = token;
        this.right = body;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visitAssignment(this);
    }
}
