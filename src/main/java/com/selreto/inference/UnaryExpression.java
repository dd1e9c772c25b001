/*
 * Expression node that holds one operand and its token kind; accept dispatches it to the visitor's
 * visitConstant.
 */
package com.selreto.inference;

@SuppressWarnings("ConstantConditions")
final class UnaryExpression extends BaseExpression {

    final Expression operand;

    UnaryExpression(TokenKind kind, Expression operand) {
        super(kind);
        this.operand = operand;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visitConstant(this);
    }
}
