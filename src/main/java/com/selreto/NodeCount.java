/*
 * Mutable public pair of a Node and a boxed Integer count.
 */
package com.selreto;

final class NodeCount {

    public NodeCount(Node node, Integer count) {
        this.node = node;
        this.count = count;
    }

    public Node node;
    public Integer count;

}
