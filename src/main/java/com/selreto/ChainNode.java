/*
 * Expression node holding a target scope and a member expression, both fixed at construction. Its
 * accept calls the visitor's overload for this type.
 */
package com.selreto;

final class ChainNode extends ExpressionNode
{
    final Scope target;
    final ExpressionNode member;

    ChainNode(Model model, Scope target, ExpressionNode member)
    {
        super(model);
        this.target = target;
        this.member = member;
    }
    
    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    {
        return visitor.visit(this);
    }

}
