/*
 * Expression node that takes start and end scopes and dispatches itself to the matching visitor
 * overload.
 */
package com.selreto;

final class LiteralExpression extends AbstractExpression {

    LiteralExpression(Model model, Scope scopeStart, Scope scopeEnd) {
        super(model);
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }
}
