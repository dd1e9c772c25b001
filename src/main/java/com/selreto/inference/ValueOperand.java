/*
 * Expression node that wraps a single operand, which getExpression returns, and passes itself
 * through accept to the visitor's visitUnsupportedSyntax.
 */
package com.selreto.inference;

final class ValueOperand extends ExpressionBase {

    private Expression operand;
    
    ValueOperand(TokenKind kind, Expression operand, TypeArgumentList list) {
        
        super(kind);
        
        this.operand = operand;
    }
    
    @Override
    public final Expression getExpression() {
        
        return this.operand;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visitUnsupportedSyntax(this);
    }
    
}
