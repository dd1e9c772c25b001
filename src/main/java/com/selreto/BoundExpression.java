/*
 * Expression node that holds one operand and a scope, and hands itself to the visitor's matching
 * visit overload.
 */
package com.selreto;

final class BoundExpression extends AbstractExpression {

    BoundExpression(Model model, ExpressionNode operand, Scope scope) {
        super(model);
        this.operand = operand;
        this.scope = scope;
    }

    final ExpressionNode operand;
    private Scope scope;

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }
}
