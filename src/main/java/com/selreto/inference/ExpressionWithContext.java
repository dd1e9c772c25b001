/*
 * Primary node that wraps a source expression together with a position expression kept as context;
 * visitors receive it through visitExpressionStatement.
 */
package com.selreto.inference;

final class ExpressionWithContext extends PrimaryNode
{
    ExpressionWithContext(TokenKind kind,BaseExpression source,Expression position)
    {
        super(kind);
        this.source = source;
        this.context = position;
    }
    final BaseExpression source;
    private Expression context;
    
    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    {
        return visitor.visitExpressionStatement(this);
    }
    
}
