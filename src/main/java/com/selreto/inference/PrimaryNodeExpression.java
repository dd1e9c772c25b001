/*
 * Primary expression node with a source expression, a terminator and a resume expression. All
 * three are final and set once by the constructor. Visitors receive the node through the general
 * visit overload.
 */
package com.selreto.inference;

final class PrimaryNodeExpression extends PrimaryNode
{
    final Expression source;
    final BaseExpression terminator;
    final Expression resume;

    PrimaryNodeExpression(TokenKind nodeType, Expression source,
                          BaseExpression terminator, Expression resume)
    {
        super(nodeType);
        this.source = source;
        this.terminator = terminator;
        this.resume = resume;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    // Used to implement the visitor pattern.
    {
        return visitor.visit(this);
    }
}
