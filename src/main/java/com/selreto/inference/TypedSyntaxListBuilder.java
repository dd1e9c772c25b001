/*
 * Gives a NodeArray a typed face: reads cast each stored Condition to TNode without a check,
 * writes and adds go straight to the shared NodeArray, and add returns this so calls can be
 * chained.
 */
package com.selreto.inference;

final class TypedSyntaxListBuilder<TNode extends Condition> {
    private final NodeArray builder;

    TypedSyntaxListBuilder(NodeArray builder) {
        this.builder = builder;
    }

    public final int getCount() {
        return this.builder.getCount();
    }

    public final TNode getNode(int index) {
        return (TNode) this.builder.getNode(index);
    }

    public final void setNode(int index, TNode value) {
        this.builder.setNode(index, value);
    }

    public final TypedSyntaxListBuilder<TNode> add(TNode s) {
        this.builder.add(s);
        return this;
    }

    public final NodeArray getBuilder() {
        return this.builder;
    }

    /**
     * A null builder yields null rather than a Chain.
     */
    public final Chain<TNode> toList() {
        return (this.builder != null) ? this.builder.toList() : null;
    }
}
