/*
 * Expression node holding an operand ExpressionNode and an operator AbstractExpressionNode, with
 * its Model type passed to ExpressionNode; accept routes it to the visitor's overload for unary
 * nodes.
 */
package com.selreto;

final class UnaryExpression extends ExpressionNode {

    final ExpressionNode operand;
    final AbstractExpressionNode operator;

    UnaryExpression(Model type,
                    ExpressionNode operand,
                    Scope scope,
                    AbstractExpressionNode operator) {
        super(type);
        this.operand = operand;
        this.operator = operator;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.accept(this);
    }
}
