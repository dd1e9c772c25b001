/*
 * Binary expression node keeping two operands and the operator token, visited through visitBinary.
 */
package com.selreto.inference;

final class PairExpression extends BaseExpression {

    final BaseExpression first;

    final BaseExpression second;
    final Expression operator;

    /**
     * The arguments come in the order first, operator, second, while the fields list the operator
     * last.
     */
    PairExpression(TokenKind kind, BaseExpression first, Expression oper, BaseExpression second) {

        super(kind);

        this.first = first;
        this.second = second;
        this.operator = oper;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visitBinary(this);
    }
}
