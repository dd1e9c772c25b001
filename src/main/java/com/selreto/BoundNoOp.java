/*
 * Expression node with no fields of its own that sends any visitor to visitNoOp.
 */
package com.selreto;

final class BoundNoOp extends AbstractExpression {

    BoundNoOp(Model model, Scope expression, Scope operand, AbstractExpression operation) {
        super(model);
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visitNoOp(this);
    }
}
