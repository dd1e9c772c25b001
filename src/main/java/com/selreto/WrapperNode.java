/*
 * Base node wrapping a single operand scope; its accept calls the visitor's overload for this
 * type.
 */
package com.selreto;

final class WrapperNode extends BaseNode
{
    final Scope operand;

    WrapperNode(Model model, Scope operand)
    {
        super(model);        
        this.operand = operand;
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    {
        return visitor.visit(this);
    }
}
