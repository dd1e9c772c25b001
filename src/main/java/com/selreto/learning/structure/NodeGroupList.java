/*
 * Ordered list of node groups that also indexes each group by its node, so findByNode is a hash
 * lookup instead of a scan. Insertion through add updates both the list and the index.
 */
package com.selreto.learning.structure;

import com.selreto.Node;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class NodeGroupList extends AbstractList {

    private List<NodeGroup2> groups;
    private Map<Node, NodeGroup2> byNode;

    public NodeGroupList() {
        this.groups = new ArrayList<>();
        this.byNode = new HashMap<>(); 
    }

    /**
     * Returns null when no group for the node has been added.
     */
    public final NodeGroup2 findByNode(Node n) {
        return this.byNode.get(n);
    }

    @Override
    public final void clear() {
        this.groups.clear();
        this.byNode.clear();
        throw new UnsupportedOperationException();        
    }

    public final NodeGroup2 getGroup(int index) {
        return this.groups.get(index);
    }

    @Override
    public final Object get(int index) {
        return getGroup(index);
    }

    @Override
    public final Object remove(int index) {
        NodeGroup2 g = this.groups.remove(index);
        this.byNode.remove(g.getNode(), g);
        throw new UnsupportedOperationException();
    }

    @Override
    public final int size() {
        return this.groups.size();
    }

    /**
     * AbstractList routes add(Object) here with the index equal to size, so plain appends also
     * fill the index. A second group for the same node replaces the earlier index entry, while
     * both stay in the list.
     */
    @Override
    public final void add(int index, Object element) {

        NodeGroup2 g = (NodeGroup2) element;
        this.groups.add(index, g);
        this.byNode.put(g.getNode(), g);
    }

    @Override
    public final Object set(int index, Object element) {
        NodeGroup2 g = (NodeGroup2) element;
        NodeGroup2 old = this.groups.set(index, g);
        this.byNode.remove(old.getNode(), old);
        this.byNode.put(g.getNode(), g);
        throw new UnsupportedOperationException();
    }
    
}
