package com.selreto;

final class WrappedExpression extends TypedExpression {

    final AbstractExpression expression;

    WrappedExpression(Model model, Scope expectation, AbstractExpression expectation1) {
        super(model);
        this.expression = expectation1;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visit(this);
    }
}
