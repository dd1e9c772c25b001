/*
 * Expression node that keeps a scope and returns it from getExpression. The list node passed to
 * the constructor is not stored.
 */
package com.selreto;

final class ScopedExpression extends AbstractExpressionNode {
    ScopedExpression(Model model, Scope scope, ListNode list_node) {
        super(model);
        this.scope = scope;
    }

    private Scope scope;

    @Override
    public final Scope getExpression() {
        return this.scope;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }
}
