/*
 * Expression node that keeps the left node as its body, along with a condition and a target group,
 * and hands itself to the visitor's short-circuit handler when visited.
 */
package com.selreto;

final class BoundConditional extends AbstractExpression {

    final ExpressionNode body;
    final AbstractExpression condition;
    final Group target;

    BoundConditional(Model model, Scope expression, Scope leftScope, ExpressionNode left, Scope rightScope, AbstractExpression condition, Group target) {
        super(model);
        this.body = left;
        this.condition = condition;
        this.target = target;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visitShortCircuit(this);
    }
}
