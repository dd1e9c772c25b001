/*
 * A conditional expression node that keeps a condition expression and a fallback graph node from
 * its constructor arguments. Its accept dispatches to the visitor overload for this type and
 * returns that overload's result.
 */
package com.selreto;

final class ConditionalExpression extends AbstractExpression {

    final ExpressionNode condition;
    final GraphNode      fallback;

    ConditionalExpression(final Model model,final Scope name, final Scope table, final ExpressionNode condition, final Scope trueNode, final Scope probability,final GraphNode fallback, final Scope falseNode) {
        super(model);
        this.condition = condition;
        this.fallback = fallback;
    }

    @Override
    public final <TResult> TResult accept(final ExpressionVisitor<TResult> visitor) {
        return visitor.accept(this);
    }
}
