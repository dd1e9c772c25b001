/*
 * Expression node known by its token kind. Visitors reach it through the general visit overload.
 */
package com.selreto.inference;

final class ConditionExpression extends ExpressionBase2
{
    ConditionExpression(TokenKind nodeType, Expression target, Condition condition, Expression withInterpretationStack)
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
