/*
 * Network node whose accept calls the visitor's overload for this type. The constructor passes
 * only the model on to the base class.
 */
package com.selreto;

final class BridgeNode extends AbstractNetworkNode
{
    BridgeNode(Model model, AbstractNetworkNode original, Scope navigation, AbstractExpressionNode expressionNode)
    {
        super(model);
    }
    
    
    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    {
        return visitor.visit(this);
    }        
}
