/*
 * Holds every variable of a network in one flat list, ordered so that each node's variables sit
 * together and the blocks follow node order; each variable's index field mirrors its list
 * position. The list is not edited directly: NetworkNodeCollection calls addNodeVariables and
 * removeNodeVariables as nodes come and go, while insertVariable and removeVariable handle single
 * variables. Variables are looked up by name through one index, and a second index tracks
 * expression aliases. Each list change fires a changing event before it and a changed event after
 * it, through the network.
 */
package com.selreto;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public final class NetworkVariableCollection extends AbstractList<Variable> {

    private Network network;
    /**
     * Contiguous per-node blocks in node order; insert positions are derived from this layout, so
     * it must hold after every change.
     */
    private List<Variable> variables = new ArrayList<Variable>();
    private NamedRegistry<Variable> nameIndex = new NamedRegistry<Variable>();
    private NamedRegistry<Variable> expressionAliasIndex = new NamedRegistry<Variable>();

    NetworkVariableCollection(Network network) {
        this.network = network;
    }

    public final Network getNetwork() {
        return network;
    }

    @Override
    public final int size() {
        return variables.size();
    }

    @Override
    public final boolean contains(Object item) {
        if (!(item instanceof Variable)) {
            return false;
        }
        Variable variable = (Variable) item;
        if (variable == null) {
            return false;
        } else if (indexOf(variable) != -1) {
            return true;
        } else {
            // detached or in another network
            return false;
        }
    }

    @Override
    public final int indexOf(Object item) {
        if (!(item instanceof Variable)) {
            return -1;
        }
        Variable variable = (Variable) item;
        if (variable == null) {
            return -1;
        }
        // A variable counts as a member only if its node is attached to this network; the cached
        // index is then returned without a search.
        Node node = variable.getNode();
        if (node == null) {
            return -1;
        }
        Network nodeNetwork = node.getNetwork();
        if (nodeNetwork == null) {
            return -1;
        } else if (nodeNetwork != network) {
            return -1;
        } else {
            return variable.getIndex();
        }
    }

    private void fireCollectionChanging(int index, Variable newItem, Variable oldItem, CollectionAction action) {
        network.fireVariableCollectionChange(index, newItem, oldItem, action, false);
    }

    private void fireCollectionChanged(int index, Variable newItem, Variable oldItem, CollectionAction action) {
        network.fireVariableCollectionChange(index, newItem, oldItem, action, true);
    }

    /**
     * Removes one variable, fires events around the change, renumbers every later variable down by
     * one and sets the variable's own index to -1.
     */
    final void removeVariable(Variable item) {
        int index = item.getIndex();
        fireCollectionChanging(index, null, item, CollectionAction.REMOVE);

        variables.remove(index);
        nameIndex.remove(item.getName());
        if (!NetworkUtils.isNullOrEmpty(item.getExpressionAlias())) {
            expressionAliasIndex.remove(item.getExpressionAlias());
        }

        item.setIndex(-1);

        for (int i = index; i < variables.size(); i++) {
            variables.get(i).setIndex(i);
        }

        fireCollectionChanged(index, null, item, CollectionAction.REMOVE);
    }

    final void checkNameAvailable(String name) {
        nameIndex.checkNameAvailable(name, false);
    }

    final void rekeyVariable(Variable variable, String oldName, String newName) {
        nameIndex.rename(variable, oldName, newName);
    }

    final void checkAliasAvailable(String expressionAlias) {
        expressionAliasIndex.checkNameAvailable(expressionAlias, true);
    }

    final void rekeyVariableAlias(Variable variable, String oldExpressionAlias, String newExpressionAlias) {
        expressionAliasIndex.rename(variable, oldExpressionAlias, newExpressionAlias);
    }

    /**
     * Inserts an item into the collection.
     *
     * @param item The item to add.
     * @param node The node that owns the item.
     * @param relativeTo Optional, the variable after which the item is placed.
     * If this is null, the item is placed after the variables of the nearest
     * preceding node that has any.
     */
    final void insertVariable(Variable item, Node node, Variable relativeTo) {
        // Rejects a clashing name through the index's checkNameAvailable before anything changes.
        checkNameAvailable(item.getName());

        int position;
        if (relativeTo == null) {
            // locate the previous node
            position = 0;
            // Example: node 0 owns variables at 0 and 1, node 1 owns none, and the new variable
            // belongs to node 2; the loop skips node 1, finds node 0's last variable at 1 and
            // picks position 2. If no earlier node has variables, the position stays 0.
            for (int i = node.getIndex() - 1; i >= 0; i--) {
                Node previousNode = network.getNodes().get(i);
                if (previousNode.getVariables().size() != 0) {
                    position = previousNode.getVariables().get(previousNode.getVariables().size() - 1).getIndex() + 1;
                    break;
                }
            }
        } else {
            position = relativeTo.getIndex() + 1;
        }

        fireCollectionChanging(position, item, null, CollectionAction.INSERT);

        variables.add(position, item);
        nameIndex.add(item.getName(), item, false);
        expressionAliasIndex.add(item.getExpressionAlias(), item, true);
        item.setIndex(position);

        // The new item's index was set directly, so only the variables after it shift up by one.
        for (int i = position + 1; i < variables.size(); i++) {
            variables.get(i).setIndex(i);
        }

        fireCollectionChanged(position, item, null, CollectionAction.INSERT);
    }

    final void addNodeVariables(Node node) {
        // The node's own index must already be set, because the search for a preceding node starts
        // just below it.
        if (node.getIndex() == -1) {
            throw new IllegalStateException("Can only be called when the node indexes have been updated");
        }
        NodeVariableCollection nodeVariables = node.getVariables();

        // check for name clashes
        for (int i = 0; i < nodeVariables.size(); i++) {
            Variable v = nodeVariables.get(i);
            checkNameAvailable(v.getName());
        }

        // locate the previous node
        int position = 0;
        for (int i = node.getIndex() - 1; i >= 0; i--) {
            Node previousNode = network.getNodes().get(i);
            // Meeting the node itself below its own index would mean the node indexes disagree, so
            // that case is refused.
            if (previousNode == node) {
                throw new IllegalStateException();
            } else if (previousNode.getVariables().size() != 0) {
                position = previousNode.getVariables().get(previousNode.getVariables().size() - 1).getIndex() + 1;
                break;
            }
        }

        // The node's variables go in one after another from the computed position, each firing its
        // own event pair and getting its index at once.
        for (Variable item : nodeVariables) {
            fireCollectionChanging(position, item, null, CollectionAction.INSERT);
            variables.add(position, item);
            nameIndex.add(item.getName(), item, false);
            expressionAliasIndex.add(item.getExpressionAlias(), item, true);
            item.setIndex(position);
            fireCollectionChanged(position, item, null, CollectionAction.INSERT);
            position++;
        }

        // Only now are the variables after the new block renumbered; e.g. inserting two at
        // position 2 into a list of five moves the old 2 to 4 up to 4 to 6.
        for (int i = position; i < variables.size(); i++) {
            variables.get(i).setIndex(i);
        }
    }

    final void removeNodeVariables(Node node) {

        NodeVariableCollection nodeVariables = node.getVariables();
        int count = nodeVariables.size();
        if (count == 0) {
            return;
        }
        int firstVariableIndex = node.getVariables().get(0).getIndex();

        // remove in reverse order (they are contiguous)
        for (int i = count - 1; i >= 0; i--) {
            Variable item = nodeVariables.get(i);
            int position = item.getIndex();

            fireCollectionChanging(position, null, item, CollectionAction.REMOVE);

            variables.remove(position);
            nameIndex.remove(item.getName());
            expressionAliasIndex.remove(item.getExpressionAlias());
            item.setIndex(-1);

            fireCollectionChanged(position, null, item, CollectionAction.REMOVE);
        }

        // Later variables then shift down by the size of the block, starting from the block's
        // first index.
        for (int i = firstVariableIndex; i < variables.size(); i++) {
            variables.get(i).setIndex(i);
        }
    }

    /**
     * Returns the network variable with the given name, or null.
     *
     * @param name the unique name of the variable
     * @return the Variable instance with the given name, or null
     */
    public final Variable get(String name) {
        return nameIndex.get(name);
    }

    /**
     * Returns the network variable with the given name, or null.
     *
     * @param name the unique name of the variable
     * @param throwIfNotFound true to throw an exception if not found, or false
     * to return null
     * @return the Variable instance with the given name, or null
     */
    public final Variable get(String name, boolean throwIfNotFound) {

        Variable variable = nameIndex.get(name);

        if (throwIfNotFound && variable == null) {
            throw new IllegalArgumentException(String.format("Variable [%s] not found", name));
        }
        return variable;
    }

    @Override
    public final Variable get(int index) {
        return variables.get(index);
    }

    @Override
    public final Variable set(int index, Variable item) {
        // Replacing by position is refused; AbstractList's add(int, E) and remove(int) also throw
        // by default, so the list changes only through the package methods above.
        throw new UnsupportedOperationException();
    }
}
