/*
 * A list of link constraints that forwards indexed get, add, remove and set, plus clear and size,
 * to a private ArrayList. AbstractList builds iteration, add(element) and the other list
 * operations on top of these.
 */
package com.selreto.learning.structure;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public final class LinkConstraintCollection extends AbstractList<LinkConstraint> {

    /**
     * Accepts null elements and duplicates as ArrayList does; out-of-range indexes throw from
     * ArrayList.
     */
    private List<LinkConstraint> constraints = new ArrayList<LinkConstraint>();

    public final LinkConstraint get(int index) {
        return constraints.get(index);
    }

    public final void add(int index, LinkConstraint element) {
        constraints.add(index, element);
    }

    public final LinkConstraint remove(int index) {
        return constraints.remove(index);
    }

    public final void clear() {
        constraints.clear();
    }

    public final LinkConstraint set(int index, LinkConstraint element) {
        return constraints.set(index, element);
    }
    public final int size() {
        return constraints.size();
    }

}
