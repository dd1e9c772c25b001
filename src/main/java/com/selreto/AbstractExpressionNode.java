/*
 * Base network node whose subclasses each supply their expression as a Scope.
 */
package com.selreto;

abstract class AbstractExpressionNode extends AbstractNetworkNode
{
    AbstractExpressionNode(Model model)
    {
        super(model);
    }
    
    public abstract Scope getExpression();
}
