/*
 * Expression node that keeps its token kind and hands itself to the visitor's general visit
 * overload.
 */
package com.selreto.inference;

final class BoundTreeNode extends BoundTreeNodeBase
{
    BoundTreeNode(TokenKind token, Expression target)
    {
        super(token);
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    // Used to implement the visitor pattern.
    {
        return visitor.visit(this);
    }
}
