/*
 * Keeps a network's nodes as an ordered list whose positions mirror each node's own index field,
 * with a name index for lookup by name. Every insert, replace, remove or clear follows the same
 * cycle: validate, fire the changing event, attach or detach the node, update the list and
 * renumber indexes, sync the network's variable collection and the name index, then fire the
 * changed event. Detaching a node also clears its own and its children's distributions and removes
 * its links from the network, so removing a node changes more than this list.
 */
package com.selreto;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public final class NetworkNodeCollection extends AbstractList<Node> {

    private Network network;
    /**
     * Each position here must equal that node's getIndex(), because indexOf and remove(Node) read
     * the index instead of searching.
     */
    private List<Node> nodes;
    private NamedRegistry<Node> nodeNameIndex = new NamedRegistry<Node>();

    NetworkNodeCollection(Network network) {
        this.network = network;
        nodes = new ArrayList<Node>();
    }

    @Override
    public final Node get(int index) {
        return this.nodes.get(index);
    }

    @Override
    public final Node set(int index, Node item) {

        // Validation runs before any event, so a rejected node leaves both the collection and the
        // listeners untouched.
        validateNode(item);

        Node existing = nodes.get(index);

        fireCollectionChanging(index, item, existing, CollectionAction.REPLACE);

        // The old node is fully detached first, which drops its links, its variables and its
        // name-index entry before the new node takes the slot.
        detachNode(existing, false);

        attachNode(item);

        nodes.set(index, item);
        // The index must be set before addNodeVariables, which throws on -1 and uses the index to
        // find the preceding node's variables.
        item.setIndex(index);
        addNodeVariables(item);

        nodeNameIndex.add(item.getName(), item, false);

        fireCollectionChanged(index, item, existing, CollectionAction.REPLACE);

        return existing;
    }

    public final Network getNetwork() {
        return network;
    }

    /**
     * Returns the node with the given name, or null.
     *
     * @param name the unique name of the node
     * @return the Node instance with the given name, or null
     */
    public final Node get(String name) {
        return nodeNameIndex.get(name);
    }

    /**
     * Returns the node with the given name, or null.
     *
     * @param name the unique name of the node
     * @param throwIfNotFound true to throw an exception if not found, or false to return null
     * @return the Node instance with the given name, or null
     */
    public final Node get(String name, boolean throwIfNotFound) {

        Node node = nodeNameIndex.get(name);
        if (throwIfNotFound && node == null) {
            throw new IllegalArgumentException(String.format("Node [%s] not found", name));
        }
        return node;
    }

    @Override
    public final boolean contains(Object item) {

        if (!(item instanceof Node)) {
            return false;
        }

        Node node = (Node) item;
        if (node == null) {
            return false;
        }

        if (node.getNetwork() == getNetwork()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void clear() {

        int count = nodes.size();
        if (count == 0) {
            return;
        }

        // A clear is reported as one event pair with index -1 and no items, not as one pair per
        // node.
        fireCollectionChanging(-1, null, null, CollectionAction.CLEAR);

        for (int i = 0; i < count; i++) {
            Node node = nodes.get(i);
            detachNode(node, false);
            node.setIndex(-1);
        }
        nodes.clear();
        fireCollectionChanged(-1, null, null, CollectionAction.CLEAR);
    }

    private void fireCollectionChanging(int index, Node newItem, Node oldItem, CollectionAction action) {
        network.fireNodeCollectionChange(index, newItem, oldItem, action, false);
    }

    private void fireCollectionChanged(int index, Node newItem, Node oldItem, CollectionAction action) {
        network.fireNodeCollectionChange(index, newItem, oldItem, action, true);
    }

    /**
     * Hands the name to the index's checkNameAvailable with false; nothing is removed here, so
     * this only tests the name against the index.
     */
    final void checkNameAvailable(String name) {
        nodeNameIndex.checkNameAvailable(name, false);
    }

    final void rekeyNode(Node node, String oldName, String newName) {
        nodeNameIndex.rename(node, oldName, newName);
    }

    @Override
    public final void add(int index, Node item) {

        validateNode(item);

        fireCollectionChanging(index, item, null, CollectionAction.INSERT);

        nodes.add(index, item);

        attachNode(item);

        int count = nodes.size();
        // Inserting shifts later nodes up by one, so every index from the insertion point on is
        // rewritten; e.g. adding at 1 into [A, B] gives A=0, new=1, B=2.
        for (int i = index; i < count; i++) {
            Node node = nodes.get(i);
            node.setIndex(i);
        }

        addNodeVariables(item);

        nodeNameIndex.add(item.getName(), item, false);

        fireCollectionChanged(index, item, null, CollectionAction.INSERT);
    }

    private void attachNode(Node item) {
        item.setNetwork(network);
    }

    private void addNodeVariables(Node item) {
        network.getVariables().addNodeVariables(item);
    }

    private void validateNode(Node item) {
        if (item == null) {
            throw new NullPointerException();
        }

        // A node belongs to at most one network, so a node already here or in another network must
        // be removed before it can be added.
        if (item.getNetwork() == network) {
            throw new IllegalStateException("Item already in the collection");
        } else if (item.getNetwork() != null) {
            throw new IllegalStateException("Item already a member of another network");
        }

        nodeNameIndex.checkNameAvailable(item.getName(), false);

        // verify no variable node names already exist
        for (Variable variable : item.getVariables()) {
            network.getVariables().checkNameAvailable(variable.getName());
        }

        // Every group name a node lists must already exist in this network's node group
        // collection.
        for (String group : item.getGroups()) {
            NodeGroup nodeGroup = network.getNodeGroups().get(group);
            if (nodeGroup == null) {
                throw new IllegalStateException(String.format("Node group [%s] does not belong to this network's NodeGroup collection.", group));
            }
        }
    }

    private void detachNode(Node item, boolean recurse) {

        if (item.getDistributionOptions().getNoisyType() != NoisyType.NONE) {
            final NodeDistributions distributions = item.getDistributions();
            distributions.clearFromOrder(0, false);
        } else {
            // bypasses the expression check, so a node whose table comes from an expression can go
            item.getDistributions().setDistribution(NodeDistributionKey.getDefault(), null, NodeDistributionKind.PROBABILITY, false);
        }

        // find any children
        for (Link link : item.getLinksOut()) {

            // Each child loses its distribution as well, because this node is one of its parents
            // and that distribution is defined over them.
            final Node child = link.getTo();
            // clear all distributions for that node

            if (child.getDistributionOptions().getNoisyType() != NoisyType.NONE) {
                final NodeDistributions distributions = child.getDistributions();
                distributions.clearFromOrder(0, false);
            } else {
                child.getDistributions().setDistribution(NodeDistributionKey.getDefault(), null, NodeDistributionKind.PROBABILITY, false);
            }

        }


        // remove related links, in reverse order
        for (int j = item.getLinks().size() - 1; j >= 0; j--) {
            Link link = item.getLinks().get(j);
            network.getLinks().remove(link);
        }

        network.getVariables().removeNodeVariables(item);

        item.setIndex(-1);
        item.setNetwork(null);
        nodeNameIndex.remove(item.getName());
    }

    @Override
    public final int indexOf(Object item) {

        if (!(item instanceof Node)) {
            return -1;
        }
        Node node = (Node) item;
        if (node == null) {
            return -1;
        }

        if (node.getNetwork() == network) {
            // Returns the cached index in constant time, which relies on every insert and remove
            // renumbering the later nodes.
            return node.getIndex();
        } else {
            return -1;
        }
    }

    /**
     * Removes the indicated item. Warning: this will also remove any connected links.
     */
    public final boolean remove(Node item) {
        if (item == null) {
            throw new NullPointerException("item");
        }

        // A detached node or one from another network gives false rather than an exception; only
        // null throws.
        if (item.getNetwork() != network) {
            // not part of our network
            return false;
        }

        this.remove(item.getIndex());
        return true;
    }

    @Override
    public final Node remove(int index) {
        Node node = nodes.get(index);
        fireCollectionChanging(index, null, node, CollectionAction.REMOVE);
        detachNode(node, false);
        nodes.remove(index);
        int count = nodes.size();

        // The node was detached while still in the list; later nodes now shift down by one, e.g.
        // removing index 1 from [A, B, C] leaves A=0, C=1.
        for (int i = index; i < count; i++) {
            nodes.get(i).setIndex(i);
        }

        fireCollectionChanged(index, null, node, CollectionAction.REMOVE);
        return node;
    }

    @Override
    public final int size() {
        return nodes.size();
    }
}
