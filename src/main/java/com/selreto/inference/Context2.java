/*
 * Expression node that pairs a pattern source with a condition. Visitors handle it as a variable
 * declaration. Each createSequence call wraps the stored condition in a new Chain inside a new
 * NodeList2.
 */
package com.selreto.inference;

final class Context2 extends ExpressionBase2
{
    final PatternRoot source;

    Context2(TokenKind nodeType, PatternRoot source, Condition condition)
    {
        super(nodeType);
        this.source = source;
        provider = condition;
    }

    private Condition provider;

    public final NodeList2<BinaryExpression> createSequence()
    {
        return new NodeList2<>(new Chain<>(provider));
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    // Used to implement the visitor pattern.
    {
        return visitor.visitVariableDeclaration(this);
    }
}
