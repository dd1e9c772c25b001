/*
 * Expression node built from a token that dispatches itself to the matching visitor overload.
 */
package com.selreto;

final class ConstantExpression extends ExpressionNode {

    ConstantExpression(Model model, Token token) {
        super(model);
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }
}
