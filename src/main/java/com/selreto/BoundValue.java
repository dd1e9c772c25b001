/*
 * Leaf expression node that wraps one Scope, returns it from getExpression, and dispatches to the
 * visitor's identifier handler when visited.
 */
package com.selreto;

/**
 * Bound node within an expression.
 *
 */
final class BoundValue extends AbstractExpressionNode {

    final Scope expression;

	BoundValue(Model model, Scope expression)  {
        super(model);
        this.expression = expression;
    }
	
	@Override
	public final Scope getExpression() {
        return expression;
    }
	
	@Override
	public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visitIdentifier(this);
    }
}
