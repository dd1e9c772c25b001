/*
 * Expression that stores one inner base expression; visitors receive it through
 * visitUnsupportedSyntax, and the position argument is not kept.
 */
package com.selreto.inference;

final class WrapperExpression extends ExpressionBase2
{
    WrapperExpression(TokenKind kind,Expression position,BaseExpression inner)
    {
        super(kind);
        this.inner = inner;
    }
    
    final BaseExpression inner;
    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    {
        return visitor.visitUnsupportedSyntax(this);
    }
}
