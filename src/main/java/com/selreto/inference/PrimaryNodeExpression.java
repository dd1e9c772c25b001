package com.selreto.inference;

final class PrimaryNodeExpression extends PrimaryNode
{
    PrimaryNodeExpression(TokenKind nodeType, Expression source,
                          BaseExpression terminator, Expression resume)
    {
        super(nodeType);
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    // Used to implement the visitor pattern.
    {
        return visitor.visit(this);
    }
}
