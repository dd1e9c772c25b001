/*
 * Base node that fixes its dimension at construction; a dimension of exactly 1 counts as scalar.
 */
package com.selreto;

abstract class GraphNode {
    private final int dimension;

    protected GraphNode(int length) {
        this.dimension = length;
    }

    public final int getDimension() {
        return this.dimension;
    }

    public final boolean isScalar() {
        return this.dimension == 1;
    }
}
