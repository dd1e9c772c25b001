/*
 * Expression node that pairs a target node with an operand expression and keeps both for visitors.
 * The two scopes passed to the constructor are not stored.
 */
package com.selreto;

final class NormalPair extends ExpressionNode {

    NormalPair(Model model, Scope expectation1, BaseNode target, Scope type, ExpressionNode operand) {
        super(model);
        this.node = target;
        this.operand = operand;
    }

    final BaseNode node;
    final ExpressionNode operand;

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }
}
