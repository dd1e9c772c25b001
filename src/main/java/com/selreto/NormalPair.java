package com.selreto;

final class NormalPair extends ExpressionNode {

    NormalPair(Model model, Scope expectation1, BaseNode target, Scope type, ExpressionNode expectation2) {
        super(model);
        this.node = target;
        this.operand = expectation2;
    }

    final BaseNode node;
    final ExpressionNode operand;

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }
}
