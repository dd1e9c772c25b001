/*
 * Walks a Chain by index. The index starts at -1, and hasNext tests whether index + 1 is below the
 * chain's count. next advances and fetches through getItem, throwing IllegalStateException past
 * the end.
 */
package com.selreto.inference;

import java.util.Iterator;

final class SyntaxListIterator<TNode extends Condition> implements Iterator {

    private Chain<TNode> list;
    private int index;

    SyntaxListIterator(Chain<TNode> list) {
        this.list = list;
        this.index = -1;
    }

    @Override
    public final boolean hasNext() {
        if (this.index + 1 < this.list.getCount()) {
            return true;
        }
        return false;
    }

    @Override
    public final TNode next() {
          if (this.index + 1 < this.list.getCount()) {
            this.index++;
            return this.list.getItem(this.index);
        }
        throw new IllegalStateException();
    }
}
