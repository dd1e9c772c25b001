/*
 * Presents a single Condition as a read-only list. Null means empty, a non-scalar node is a list
 * of one, and a scalar ArrayExpressionBase holds its items as Holder objects. getCount and getItem
 * decide between these three cases, and iteration and hasKind use them through SyntaxListIterator.
 */
package com.selreto.inference;

import java.util.Iterator;

final class Chain<TNode extends Condition> implements Iterable<TNode> {
    private final Condition node;

    final Condition getNode() {
        return this.node;
    }

    Chain(Condition node) {
        this.node = node;
    }

    @Override
    public final Iterator<TNode> iterator() {
        return new SyntaxListIterator<TNode>(this);
    }

    public final boolean hasKind(int kind) {
        for (Condition item : this) {
            if (item.getDimension() == kind) {
                return true;
            }
        }
        return false;
    }

    public final int getCount() {
        if (node == null) {
            return 0;
        }
        if (!node.isScalar()) {
            return 1;
        }

        if (node instanceof ArrayExpressionBase array) {
            return array.items.length;
        }
        // Any other scalar node has no defined count, so this throws.
        throw new IllegalStateException("Typed syntax list: Count method not complete.");
    }

    public final TNode getItem(int index) {
        if (this.node == null) {
            return null;
        } else if (!this.node.isScalar()) {
            // A single node answers only index 0; any other index throws.
            if (index == 0) {
                return (TNode) this.node;
            } else {
                throw new IllegalStateException();
            }
        } else {
            if (this.node.isScalar() && (this.node instanceof ArrayExpressionBase array)) {
                // Items are stored wrapped in Holder, so the value is unwrapped here.
                return (TNode) ((Holder) array.items[index]).value;
            }
            throw new IllegalStateException("GetSlot not implemented.");
        }
    }
}
