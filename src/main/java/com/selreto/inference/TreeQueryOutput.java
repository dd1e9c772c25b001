package com.selreto.inference;

/**
 * Represents some of the output of the {@link TreeQuery} operation.
 */
public final class TreeQueryOutput {
    /**
     * Constructs a new instance of {@link TreeQueryOutput}.
     * @param treeWidth The treewidth.
     */
    TreeQueryOutput(Double treeWidth) {
        this.treeWidth = treeWidth;
    }

    private Double treeWidth;

    /**
     * Gets the maximum cost (clique weight) corresponding to the tree width after the query has been executed
     * e.g. a spanning junction tree has been constructed with the essential cliques able to evaluate all distributions.
     * See {@link TreeQuery} for more information.
     * @return The tree width.
     */
    public final Double getTreeWidth() { return treeWidth; }
}
