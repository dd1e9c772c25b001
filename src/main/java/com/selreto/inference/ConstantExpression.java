/*
 * Primary node built from a token kind only; the position argument is not kept, and visitors
 * receive it through visitUnsupportedSyntax.
 */
package com.selreto.inference;

final class ConstantExpression extends PrimaryNode
{
    ConstantExpression(TokenKind kind,Expression position)
    {
        super(kind);
    }
    
    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    {
        return visitor.visitUnsupportedSyntax(this);
    }
    
}
