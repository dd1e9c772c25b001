/*
 * Expression node built from a token kind. Its accept method passes the node to the visitor's
 * general visit overload.
 */
package com.selreto.inference;

final class ConstantExpression2 extends BaseExpression
{
    ConstantExpression2(TokenKind kind, Expression type, ExpressionBase owner) {
        super(kind);
    }
    
    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
    	return visitor.visit(this);
    }
}
