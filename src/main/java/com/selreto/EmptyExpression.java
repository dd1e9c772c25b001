/*
 * Expression node that takes only a scope and dispatches itself to the matching visitor overload.
 */
package com.selreto;

final class EmptyExpression extends AbstractExpression {

    EmptyExpression(Model model, Scope scope) {
        super(model);
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }
}
