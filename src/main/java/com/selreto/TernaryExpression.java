/*
 * Expression node with three operand expressions kept in the order first, second, third. The two
 * operator scopes passed between them are not stored. It dispatches itself to visitors.
 */
package com.selreto;

final class TernaryExpression extends ExpressionNode {

    final ExpressionNode first;
    final ExpressionNode second;
    final ExpressionNode third;

    TernaryExpression(Model model, ExpressionNode first, Scope op1, ExpressionNode second, Scope op2, ExpressionNode third) {
        super(model);
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }
}
