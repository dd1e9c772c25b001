/*
 * Expression node that wraps one inner Expression, reachable both through the source field and
 * through getExpression, and dispatches accept to the visitor's overload for Reference.
 */
package com.selreto.inference;

final class Reference extends ExpressionBase {

    final Expression source;
    
    Reference(TokenKind kind, Expression inner) {
        
        super(kind);
        
        this.source = inner;
    }
    
    @Override
    public final Expression getExpression() {
        
        return this.source;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visitIdentifier(this);
    }
    
}
