/*
 * Base node that passes only the model to its superclass and dispatches to the visitor's overload
 * for this type.
 */
package com.selreto;

final class NestedQueryNode extends BaseNode
{
    NestedQueryNode(Model model, BaseNode queryNode, Scope queryEntity)
    {
        super(model);
    }
    
    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    {
        return visitor.visit(this);
    }        
}
