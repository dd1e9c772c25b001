/*
 * Collects Condition nodes into a growable array of Holder slots, then turns them into one node:
 * null, the lone condition, or an ObjectArrayHolder over the slots. Callers add nodes, may read or
 * overwrite them by index below getCount, and finish with build or toList, which wraps the result
 * in a Chain. Every slot holds its own Holder, so getNode and setNode read and write the Holder's
 * value rather than the array cell.
 */
package com.selreto.inference;

import com.selreto.ExpressionException;

final class NodeArray {
    /**
     * Starts with ten slots; the constructor fills each with a Holder, and growth fills every new
     * slot the same way.
     */
    private Object[] slots = new Object[10];

    public final int getCount() {
        return count;
    }

    private int count;

    public NodeArray(int capacity) {
        for (int i = 0; i < 10; i++) {
            this.slots[i] = new Holder();
        }
    }

    public final Condition getNode(int index) {
        return (Condition) ((Holder) this.slots[index]).value;
    }

    public final void setNode(int index, Condition value) {
        ((Holder) this.slots[index]).value = value;
    }

    /**
     * A null node is ignored and a scalar one raises ExpressionException; only non-scalar nodes
     * are stored, at index count.
     */
    public final void add(Condition s) {
        if (s == null) {
            return;
        }

        if (s.isScalar()) {
            throw new ExpressionException("Syntax list builder Add list not implemented");
        } else {
            var slots = this.slots;
            int count = this.count;
            int slotCount = slots.length;
            // Example: with 10 slots, adding the eleventh node calls getNewSize(11, 10), which
            // returns max(11, 20) = 20.
            if (count + 1 > slotCount)
            {
                // grow
                int newSlotCount = getNewSize(count + 1, slotCount);
                Object[] newSlots = new Object[newSlotCount];

                System.arraycopy(this.slots, 0, newSlots, 0, this.slots.length);
                this.slots = newSlots;
                for (var i = slotCount; i < this.slots.length; i++) {
                    this.slots[i] = new Holder();
                }
            }

            ((Holder) this.slots[this.count]).value = s;
            this.count++;
        }
    }

    public final boolean hasKind(int kind)
    {
        for (var i = 0; i < this.count; i++) {
            if (((Condition) ((Holder) this.slots[i]).value).getDimension() == kind) {
                return true;
            }
        }
        return false;
    }

    /**
     * With two or more nodes, the copy holds the Holder objects themselves, not their values, so
     * later setNode calls on the first count indexes show through the built array.
     */
    final Condition build() {
            switch (this.count){
                case 0:
                    return null;
                case 1:
                    return (Condition) ((Holder) this.slots[0]).value;
                default:
                    Object[] objectArray = new Object[this.count];
                    System.arraycopy(this.slots, 0, objectArray, 0, this.count);
                    return new ObjectArrayHolder(objectArray);
            }
    }

        public final <TNode extends Condition> Chain<TNode> toList()
	{
		return new Chain<TNode>(build());
	}

    /**
     * Returns a new size of at least {@code required}:
     * at least 8, at most {@link Integer#MAX_VALUE},
     * otherwise the larger of {@code required} and double the current length.
     *
     * @param required size required
     * @param curLen current length of the slots array
     * @return new size
     */
    private static int getNewSize(final int required, final int curLen)
    {
        // Example: required 5 gives 8; required 11 with length 10 gives 20; required 2^30 - 1 or
        // more gives Integer.MAX_VALUE.
        return (required < 8)
                ? 8                                 // minimum to 8
                : (required >= (1 << 30) - 1)
                ? Integer.MAX_VALUE             // integer max
                : Math.max(required, curLen << 1);     // required or double
    }
}
