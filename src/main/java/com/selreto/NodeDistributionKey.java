/*
 * Identifies one distribution of a node by temporal order and an optional related node, the parent
 * or the node itself for noisy nodes. Equality compares the order and the identity of the related
 * node. Keys sort by order, then with no related node first, then by the related node's index.
 * That ordering is what makes map iteration ascending by order.
 */
package com.selreto;

public final class NodeDistributionKey implements Comparable<NodeDistributionKey> {
    private int order;
    private Node relatedNode;
    /**
     * Shared instance with order 0 and no related node, the key of a node's main distribution.
     */
    private static NodeDistributionKey defaultKey = new NodeDistributionKey();

    public NodeDistributionKey() { }

    public NodeDistributionKey(int order) {
        this.order = order;
        this.relatedNode = null;
    }

    public static NodeDistributionKey getDefault(){
        return defaultKey;
    }

    public NodeDistributionKey(Node relatedNode) {
        this.order=0;
        this.relatedNode=relatedNode;
    }

    public NodeDistributionKey(int order, Node relatedNode) {
        this.order = order;
        this.relatedNode = relatedNode;
    }

    public final int getOrder() {
        return this.order;
    }

    public final Node getRelatedNode() {
     return this.relatedNode;
    }

    /**
     * Uses the same two fields as equals, so equal keys hash alike.
     */
    public final int hashCode(){
        int result=this.order;
        if(this.relatedNode!=null) result+=this.relatedNode.hashCode();
        return result;
    }
    public final boolean equals(Object obj)
    {
        if(obj instanceof NodeDistributionKey && equals((NodeDistributionKey)obj)){return true;}
        return false;
    }

    public final boolean equals(NodeDistributionKey other){
         if(this.order==other.order && this.relatedNode==other.relatedNode) return true;
         return  false;
     }

    public final int compareTo(NodeDistributionKey other) {

        // order then node
        if(this.order!=other.order)
            return Integer.valueOf(this.order).compareTo(Integer.valueOf(other.order));

        if(this.relatedNode==null && other.relatedNode==null)  return 0;
        if(this.relatedNode==null && other.relatedNode!=null)
            return -1;
        if(this.relatedNode!=null && other.relatedNode==null)
            return 1;
        // Nodes of different networks could share an index, so comparing them throws; a node
        // without a network is still compared by index.
        if(this.relatedNode.getNetwork()!=null && other.getRelatedNode().getNetwork()!=null && this.relatedNode.getNetwork()!=other.getRelatedNode().getNetwork()){
            throw new IllegalStateException("Distribution keys with related nodes from different networks cannot be compared");
        }
        {
            return Integer.valueOf(this.relatedNode.getIndex()).compareTo(Integer.valueOf(other.relatedNode.getIndex()));
        }
    }

}
