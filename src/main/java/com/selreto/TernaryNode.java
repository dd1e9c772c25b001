/*
 * Expression node with a first scope, a middle expression and a last scope, all fixed at
 * construction. Its accept calls the visitor's overload for this type.
 */
package com.selreto;

final class TernaryNode extends ExpressionNode
{
    final Scope first;
    final ExpressionNode middle;
    final Scope last;

    TernaryNode(Model model, Scope first, ExpressionNode middle, Scope last)
    {
        super(model);
        this.first = first;
        this.middle = middle;
        this.last = last;
    }
    
    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    {
        return visitor.visit(this);
    }

}
