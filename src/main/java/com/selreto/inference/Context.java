/*
 * Builds an expression node that keeps only its token kind and routes visitors to visitUnsupportedSyntax.
 */
package com.selreto.inference;

final class Context extends ExpressionBase2
{
    Context(TokenKind kind, Reference reference, Expression expression)
    {
        super(kind);
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> v)
    {
        return v.visitUnsupportedSyntax(this);
    }
}
