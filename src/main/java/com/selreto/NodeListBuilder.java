/*
 * Wraps a NodeBuffer, which may be null, and turns its contents into a NodeList backed by
 * ExpressionArgs.
 */
package com.selreto;

/**
 * A buffer for an interval array of GraphNodes
 */
final class NodeListBuilder<TNode extends GraphNode>
{
    private final NodeBuffer builder;
    
    NodeListBuilder(NodeBuffer builder)
    {
        this.builder = builder;
    }
    
    /**
     * A null buffer counts as empty. append and add need a non-null buffer, while toList then
     * returns a NodeList with a null list, whose count is 0.
     */
    public final boolean isEmpty()
    {
        return this.builder == null;
    }
    
    public final NodeListBuilder<TNode> append(TNode node)
    {
        this.builder.append(node);
        return this;
    }
    
    public final void add(GraphNode node)
    {
        this.builder.append(node);
    }
    
    public final NodeList<TNode> toList()
    {
        if (this.builder == null)
        {
            return new NodeList<TNode>(null);
        }
        else
        {
            ExpressionArgs<GraphNode> args = new ExpressionArgs<GraphNode>(this.builder.toList());
            return new NodeList<TNode>(args);
        }
    }
    
    final NodeBuffer getBuilder()
    {
        return this.builder;
    }
    
    /**
     * Same as toList: each call wraps the buffer's current contents in a new NodeList.
     */
    public final NodeList<TNode> snapshot()
    {
        return this.toList();
    }
}
