/*
 * Bound expression node whose accept method calls visitLeafNode and returns that visitor's result
 * for leaf nodes.
 */
package com.selreto;

final class LeafNode extends AbstractBoundNode {
    LeafNode(Model m, Scope context) {
        super(m);
    }

    
    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor) {
        return visitor.visitLeafNode(this);
    }
    
}
