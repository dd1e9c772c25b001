/*
 * Bound node over a single GraphNode, exposing it as its only child source and dispatching to the
 * visitor's overload for this type.
 */
package com.selreto;

/**
 * Bound node wrapping a single graph node.
 */
final class NodeReferenceNode extends NodeBase
{
    private GraphNode node;
    
    NodeReferenceNode(Model model, Scope current, GraphNode node, Scope scope)
    {
        super(model);
        this.node = node;
    }

    /**
     * Builds a new NodeList around ExpressionArgs made from the wrapped node on each call.
     */
    public final NodeList<ChildNode> getChildren()
    {
        ExpressionArgs<GraphNode> args = new ExpressionArgs<GraphNode>(this.node);
        return new NodeList<ChildNode>(args);
    }

    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    {
        return visitor.visit(this);
    }
}
