/*
 * Expression that stores a target primary node; visitors receive it through visitElseClause, and
 * the position argument is not kept.
 */
package com.selreto.inference;

final class ReferenceExpression extends ExpressionBase2
{
    final PrimaryNode target;
    
    ReferenceExpression(TokenKind kind,Expression position,PrimaryNode target)
    {
        super(kind);
        this.target = target;
    }
    
    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    {
        return visitor.visitElseClause(this);
    }
    
}
