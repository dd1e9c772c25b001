/*
 * Expression node pairing an operand expression with a variable source; accept routes visitors to
 * their invocation handler rather than a handler of its own.
 */
package com.selreto.inference;

final class BoundNodeWrapper extends BaseExpression {

    final BaseExpression operand;

    final VariableSource child;

    BoundNodeWrapper(final TokenKind kind, final BaseExpression operand1, final VariableSource child1) {
        super(kind);
        operand = operand1;
        child = child1;
    }

    @Override
    public final <TResult> TResult accept(final ExpressionVisitor<TResult> visitor) {
        return visitor.visitInvocation(this);
    }
}
