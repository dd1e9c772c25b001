package com.selreto;

/**
 * An interval array of GraphNodes
 */
final class NodeList<TNode extends GraphNode>
{
    private final ExpressionArgs<GraphNode> list;
    
    NodeList(ExpressionArgs<GraphNode> list)
    {
        this.list = list;
    }
    
    final GraphNode getElement()
    {
        if (this.list == null)
        {
            return null;
        }
        else
        {
            return this.list.head();
        }
    }

    /**
     * The element count in the interval array.
     */
    public final int getCount()
    {
        return this.list == null ? 0 : (this.list.size() + 1) / 2;
    }
    
    /**
     * Returns an element by index; elements are stored at even positions.
     */
    public final TNode getAt(int index)
    {
        return (TNode)this.list.get(index << 1);
    }
    
    public final ExpressionArgs<GraphNode> getList()
    {
        return this.list;
    }    
}
