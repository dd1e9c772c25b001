/*
 * Expression node holding a left expression, a right-hand sequence and a wrapped operator, under a
 * given token kind.
 */
package com.selreto.inference;

final class BinaryExpression extends ExpressionBase2
{
    final Expression left;
    final SequenceExpression right;
    final WrapperExpression operator;

    BinaryExpression(TokenKind nodeType, Expression left, SequenceExpression right, WrapperExpression operator)
    {
        super(nodeType);
        this.left = left;
        this.right = right;
        this.operator = operator;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    // Used to implement the visitor pattern.
    {
        // Any visitor is sent to its unsupported-syntax callback, not to a dedicated visit method.
        return visitor.visitUnsupportedSyntax(this);
    }
}
