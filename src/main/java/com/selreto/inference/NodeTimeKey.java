/*
 * Hash key for a link slot, pairing a node compared by identity with a non-negative temporal
 * order. Two keys are equal when they hold the same node instance and the same order. The hash is
 * the sum of the node hash and the order hash.
 */
package com.selreto.inference;

final class NodeTimeKey
{
    private com.selreto.Node node;
    private int temporalOrder;
    
    public NodeTimeKey(com.selreto.Node node, int temporalOrder)
    {
    	if (temporalOrder < 0)
        {
            throw new IllegalArgumentException();
        }
        this.node = node;
        this.temporalOrder = temporalOrder;
    }
    
    @Override
    public final int hashCode()
    {
        return node.hashCode() + ((Integer)temporalOrder).hashCode();
    }
    
    @Override
    public final boolean equals(Object obj)
    {
        NodeTimeKey other = (NodeTimeKey)obj;
        return node == other.node && temporalOrder == other.temporalOrder;
    }
}
