/*
 * Maps positions in a caller's order to positions in a sorted VariableContextCollection, so get(i)
 * returns where the i-th ordered entry sits in the sorted collection. Each constructor checks that
 * the order is no longer than the collection and that every entry is present, then fills an int
 * array by lookup. An order can be given as contexts with head/tail ignored, as variables with
 * optional parallel times, or as single-variable nodes.
 */
package com.selreto;

import java.util.ArrayList;
import java.util.List;

public final class VariableMap {

    public VariableMap(VariableContextCollection sortedVariables, List<VariableContext> order) {
        this.setOrder(sortedVariables, order);
    }

    public VariableMap(VariableContextCollection sortedVariables, List<Variable> order, List<Integer> times) {
        this.setOrder(sortedVariables, order, times);
    }

    /**
     * Each node must have exactly one variable, which stands in for it. All lookups are then
     * untimed, so the variable of a temporal node makes them throw IllegalArgumentException.
     */
    public VariableMap(VariableContextCollection sortedVariables, Node[] order) {
        if (order == null) {
            throw new NullPointerException("order");
        }

        int length = order.length;
        List<Variable> orderVars = new ArrayList<Variable>(length);

        for (int i=0; i<length; i++) {
            Node node = order[i];
            if (node.getVariables().size() != 1) {
                throw new IllegalArgumentException("This constructor does not support nodes with multiple variables");
            }
            orderVars.add(node.getVariables().get(0));
        }

        setOrder(sortedVariables, orderVars, null);
    }

    private void setOrder(VariableContextCollection sortedVariables, List<Variable> order, List<Integer> times) {
        if (sortedVariables == null) {
            throw new NullPointerException("sortedVariables");
        }
        if (order == null) {
            throw new NullPointerException("order");
        }
        int count = sortedVariables.size();
        int orderCount = order.size();
        if (orderCount > count) {
            throw new IllegalArgumentException("insufficient variables in order.");
        }
        // Containment is checked before any index is stored, so a failed check leaves indices
        // unset.
        if (!sortedVariables.containsAll(order, times)) {
            throw new IllegalArgumentException("order variables/times do not match.");
        }
        indices = new int[orderCount];

        for (int i = 0; i < orderCount; i++) {
            Integer time;
            if (times != null) {
                time = times.get(i);
            }
            else {
                time = null;
            }
            // Example: sorted A, B, C with order C, A gives indices 2, 0.
            indices[i] = sortedVariables.indexOf(order.get(i), time);
        }
    }

    private void setOrder(VariableContextCollection sortedVariables, List<VariableContext> order) {
        if (sortedVariables == null) {
            throw new NullPointerException("sortedVariables");
        }
        if (order == null) {
            throw new NullPointerException("order");
        }
        int count = sortedVariables.size();
        int orderCount = order.size();
        if (orderCount > count) {
            throw new IllegalArgumentException("insufficient variables in order.");
        }
        // Head/tail is ignored here and in the lookups below, so both steps accept the same
        // contexts.
        if (!sortedVariables.containsAll(order, true)) {
            throw new IllegalArgumentException("order variables/times do not match.");
        }
        indices = new int[orderCount];

        for (int i = 0; i < orderCount; i++) {
            indices[i] = sortedVariables.indexOf(order.get(i), true /* ignore head tails */);
        }
    }

    /**
     * An orderIndex at or beyond the order's length throws ArrayIndexOutOfBoundsException.
     */
    public final int get(int orderIndex) {
        return indices[orderIndex];
    }

    private int[] indices;
}
