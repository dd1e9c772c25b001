/*
 * Holder whose accept calls the visitor's overload for this type; the constructor keeps only the
 * model.
 */
package com.selreto;

final class IdentityNode extends Holder
{
    IdentityNode(Model model, Scope scope)
    {
        super(model);
    }
    
    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    {
        return visitor.visit(this);
    }
}
