/*
 * Holds a network's named node groups as an ordered list with a name index, and keeps node
 * membership in step with it. Each group records this collection as its parent, which is how add
 * and set refuse a group that already belongs somewhere. Removing or clearing groups also strips
 * the group's name from every node that lists it, since NetworkNodeCollection rejects nodes that
 * name a group absent here.
 */
package com.selreto;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public final class NetworkNodeGroupCollection extends AbstractList<NodeGroup> {

    private Network network;
    private NamedRegistry<NodeGroup> nodeGroupNameIndex;
    private List<NodeGroup> nodeGroups;

    NetworkNodeGroupCollection(Network network) {
        this.nodeGroupNameIndex = new NamedRegistry<NodeGroup>();
        this.nodeGroups = new ArrayList<NodeGroup>();

        if (network == null) {
            throw new NullPointerException();
        }
        this.network = network;
    }

    public final Network getNetwork() {
        return network;
    }

    public final NodeGroup get(String name) {
        return nodeGroupNameIndex.get(name);
    }

    @Override
    public final void clear() {
        // Iterates through this list's own get and size, so each group's parent is reset and its
        // name stripped from nodes before the index and list are emptied.
        for (NodeGroup group : this) {
            group.setParent(null);
            removeGroupFromNodes(group);
        }
        nodeGroupNameIndex.clear();
        nodeGroups.clear();
    }

    @Override
    public final NodeGroup remove(int index) {
        NodeGroup item = nodeGroups.get(index);
        nodeGroupNameIndex.remove(item.getName());
        item.setParent(null);
        nodeGroups.remove(index);
        removeGroupFromNodes(item);
        return item;
    }

    private void removeGroupFromNodes(NodeGroup nodeGroup) {
        for (Node node : network.getNodes()) {
            if (node.getGroups().contains(nodeGroup.getName())) {
                // Nodes refer to groups by name only, so the name is taken out of each node's
                // group list.
                node.getGroups().remove(nodeGroup.getName());
            }
        }
    }

    @Override
    public final void add(int index, NodeGroup item) {
        // Any non-null parent is rejected, this collection included, so the same group cannot be
        // added twice.
        if (item.getParent() != null) {
            throw new IllegalStateException("Item already a member of another collection");
        } else {
            nodeGroupNameIndex.checkNameAvailable(item.getName(), false);
            nodeGroupNameIndex.add(item.getName(), item, false);
            item.setParent(this);
            nodeGroups.add(index, item);
        }
    }

    final void checkNameAvailable(String name) {
        nodeGroupNameIndex.checkNameAvailable(name, false);
    }

    final void rekeyNodeGroup(NodeGroup group, String oldName, String newName) {
        nodeGroupNameIndex.rename(group, oldName, newName);
    }

    @Override
    public final NodeGroup set(int index, NodeGroup item) {
        if (item.getParent() != null) {
            throw new IllegalStateException("Item already a member of another collection");
        } else {
            NodeGroup existing = nodeGroups.get(index);
            // The name is checked only when it differs from the replaced group's, because that
            // group's entry is removed just below; a group with the same name can take its slot.
            if ((existing.getName()==null) ? (item.getName()!=null) : !existing.getName().equals(item.getName())) {
                nodeGroupNameIndex.checkNameAvailable(item.getName(), false);
            }
            existing.setParent(null);
            nodeGroupNameIndex.remove(existing.getName());
            item.setParent(this);
            nodeGroupNameIndex.add(item.getName(), item, false);
            nodeGroups.set(index, item);
            return existing;
        }
    }

    @Override
    public final NodeGroup get(int index) {
        return nodeGroups.get(index);
    }

    @Override
    public final int size() {
        return nodeGroups.size();
    }

}
