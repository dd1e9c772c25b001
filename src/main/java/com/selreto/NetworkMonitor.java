/*
 * Declares the callbacks a network raises as its node, variable, link and state collections
 * change, and as distributions or noisy settings are replaced. The collection callbacks receive a
 * position plus the new and old items. The collection classes here report each change twice
 * through the network's fire methods: once with endEdit false before the list is touched and once
 * with endEdit true after it. A clear is reported with index -1 and both items null.
 * distributionChanged and the two noisy callbacks carry only new and old values and have no
 * endEdit flag.
 */
package com.selreto;

/**
 * Both calls of a collection pair carry the same index: the target position for an insert, and the
 * position the item held before removal for a remove. During the endEdit false call the
 * collections still hold their old contents and indexes.
 */
public interface NetworkMonitor {

    /**
     * Raised when the nodes collection is changing for a network.
     * @param index Index where the item is added, removed or modified.
     * @param newItem The item (replace/insert) or null (clear/remove).
     * @param oldItem The item (replace/remove) or null (clear/insert).
     * @param action The action to be performed.
     * @param endEdit true for the end of an edit, false for the beginning.
     */
    void nodeCollectionChange(int index, Node newItem, Node oldItem, CollectionAction action, boolean endEdit);

    /**
     * Raised when the variables collection is changing for a network.
     * @param index Index where the item is added, removed or modified.
     * @param newItem The item (replace/insert) or null (clear/remove).
     * @param oldItem The item (replace/remove) or null (clear/insert).
     * @param action The action to be performed.
     * @param endEdit true for the end of an edit, false for the beginning.
     */
    void variableCollectionChange(int index, Variable newItem, Variable oldItem, CollectionAction action, boolean endEdit);

    /**
     * Raised when the links collection is changing for a network.
     * @param index The position in the collection where the link is added or removed.
     * @param newItem The item (replace/insert) or null (clear/remove).
     * @param oldItem The item (replace/remove) or null (clear/insert).
     * @param action The action to be performed.
     * @param endEdit true for the end of an edit, false for the beginning.
     */
    void linkCollectionChange(int index, Link newItem, Link oldItem, CollectionAction action, boolean endEdit);

    /**
     * Raised when the states collection for a variable changes for a network.
     * @param variable The parent variable for this collection.
     * @param index The index of the item.
     * @param newItem The item (replace/insert) or null (clear/remove).
     * @param oldItem The item (replace/remove) or null (clear/insert).
     * @param action The action to be performed.
     * @param endEdit true for the end of an edit, false for the beginning.
     */
    void statesCollectionChange(Variable variable, int index, State newItem, State oldItem, CollectionAction action, boolean endEdit);

    /**
     * Raised when the selected distribution is changed.
     * @param node The current parent node.
     * @param key Information about the current distribution location within the node.
     * @param kind The kind of distribution.
     * @param newItem The new distribution.
     * @param oldItem The replaced distribution.
     */
    void distributionChanged(Node node, NodeDistributionKey key, NodeDistributionKind kind, Distribution newItem, Distribution oldItem);


    /**
     * Raised when the type of a non-NONE noisy node is updated.
     * @param node the parent node.
     * @param newNoisyType the new noisy node type
     * @param oldNoisyType the old noisy node type
     */
    void noisyNodeTypeChanged(Node node, NoisyType newNoisyType, NoisyType oldNoisyType);

    /**
     * Raised when the order of a non-NONE noisy link is updated.
     * @param link the parent link.
     * @param newNoisyOrder the new noisy order
     * @param oldNoisyOrder the old noisy order
     */
    void noisyOrderChanged(Link link, NoisyOrder newNoisyOrder, NoisyOrder oldNoisyOrder);
}
