/*
 * Expression-tree node holding the Scope of a function call; accept double-dispatches to the
 * visitor's overload for this node type.
 */
package com.selreto;

final class FunctionCallExpression extends ExpressionNode {

    final Scope expression;

    FunctionCallExpression(Model node,
                           Scope expression) {
        super(node);
        this.expression = expression;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.accept(this);
    }
}
