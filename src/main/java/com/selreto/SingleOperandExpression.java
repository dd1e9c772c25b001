/*
 * Statement node that holds one operand expression; the operator and expectation scopes are
 * accepted but not kept. Visitors reach it through accept.
 */
package com.selreto;

final class SingleOperandExpression extends AbstractStatement {

    SingleOperandExpression(Model model, Scope operator, ExpressionNode operand, Scope expectation) {
        super(model);
        this.operand = operand;
    }

    final ExpressionNode operand;

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }
}
