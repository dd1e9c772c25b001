package com.selreto;

final class ExpressionWrapper extends TypedExpression {
    ExpressionWrapper(Model model, Scope expectation, ExpressionNode expectation1) {
        super(model);
        operand = expectation1;
    }

    final ExpressionNode operand;

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }
}
