/*
 * Walks every cell of a table in a variable order chosen by the caller, which need not match the
 * table's own sorted order. It tracks a logical row and the matching physical index. Each
 * constructor converts its form of the order into a list of VariableContexts and passes it to
 * initialize. initialize records, for each iterator position, the state count and the table's
 * stateRepeat for the matching sorted variable, and also notes whether the two orders are the
 * same. increment advances the per-position states like an odometer, with the last position
 * fastest, and moves tableRow by the matching stateRepeats. getValue and setValue read and write
 * at tableRow. reset returns to the first row, and copyFrom uses the walk to load an array in
 * iterator order.
 */
package com.selreto;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents an iterator over a {@link Table}.
 */
public final class TableIterator {

    /**
     * Cached from the table at initialization; increment refuses to move once row reaches it.
     */
    private int size;
    private Table table;
    /**
     * True when iterator position i is also sorted position i for every i, so tableRow can simply
     * equal row.
     */
    private boolean sameOrder;

    private VariableContext[] contexts;
    private int[] strides;
    /**
     * For each iterator position, the amount tableRow changes when that position's state rises by
     * one, taken from the matching sorted variable.
     */
    private int[] stateRepeats;
    /**
     * Number of states per iterator position; a position wraps to 0 when it reaches this count.
     */
    private int[] stateCounts;
    /**
     * Current state index for each iterator position, in iterator order rather than sorted order.
     */
    private int[] states;

    private int variableCount;
    private int lastVariableIndex;
    /**
     * Logical row in iterator order, from 0 up to size, where size is reached only after the last
     * row has been passed.
     */
    private int row;
    /**
     * Physical index into the table for the current logical row, used by getValue and setValue.
     */
    private int tableRow;

    /**
     * Initializes a new instance of the {@link TableIterator} class.
     * @param table The table.
     * @param order The iteration order. This must contain all variables in the table.
     */
    public TableIterator(Table table, Variable[] order) {
        if(table == null) {
            throw new NullPointerException("table");
        }
        if(order == null) {
            throw new NullPointerException("order");
        }
        // Each variable is wrapped without a time, so this form only locates non-temporal
        // contexts.
        List<VariableContext> orderlist = new ArrayList<VariableContext>(order.length);
        for(Variable v : order) {
            orderlist.add(new VariableContext(v));
        }

        // The contexts were just created here, so initialize can store them directly without
        // copying.
        initialize(table, orderlist, false);
    }

    /**
     * Initializes a new instance of the {@link TableIterator} class.
     * @param table The table.
     * @param order The iteration order. This must contain all variables in the table.
     * @param times The times corresponding to each of the variables. Use null for non-temporal variables.
     */
    public TableIterator(Table table, Variable[] order, Integer[] times) {
        if(table == null) {
            throw new NullPointerException("table");
        }
        if(order == null) {
            throw new NullPointerException("order");
        }
        if(times != null && times.length != order.length) {
            throw new IllegalArgumentException("times count must match order count.");
        }
        List<VariableContext> orderlist = new ArrayList<VariableContext>(order.length);
        for(int i = 0; i < order.length; i++) {
            // When times is null, every context is created with a null time.
            orderlist.add(new VariableContext(order[i], times == null ? null : times[i]));
        }
        this.initialize(table, orderlist, false);
    }

    /**
     * Initializes a new instance of the {@link TableIterator} class.
     * @param table The table.
     * @param order The iteration order. This must contain all variables in the table.
     * @param times The times corresponding to each of the variables. Use null for non-temporal variables.
     */
    public TableIterator(Table table, List<Variable> order, List<Integer> times) {
        if(table == null) {
            throw new NullPointerException("table");
        }
        if(order == null) {
            throw new NullPointerException("order");
        }
        if(times != null && times.size() != order.size()) {
            throw new IllegalArgumentException("times count must match order count.");
        }
        List<VariableContext> orderlist = new ArrayList<VariableContext>(order.size());
        for(int i = 0; i < order.size(); i++) {
            orderlist.add(new VariableContext(order.get(i), times == null ? null : times.get(i)));
        }
        this.initialize(table, orderlist, false);
    }

    /**
     * Initializes a new instance of the {@link TableIterator} class.
     * @param table The table.
     * @param order The iteration order. This must contain all variables in the table. This only supports single-variable nodes.
     * @param times The times corresponding to each of the variables. Use null for non-temporal variables.
     */
    public TableIterator(Table table, Node[] order, Integer[] times) {
        if(table == null) {
            throw new NullPointerException("table");
        }
        if(order == null) {
            throw new NullPointerException("order");
        }
        int count = order.length;
        if(times != null && times.length != count) {
            throw new IllegalArgumentException("times count must match order count.");
        }

        List<VariableContext> orderlist = new ArrayList<VariableContext>(count);
        for (int i = 0; i < count; i++) {
            Node node = order[i];
            // Each entry must map to exactly one variable so that times[i] pairs with it; a node
            // with several variables is rejected.
            if (node.getVariables().size() != 1)
                throw new UnsupportedOperationException("This version of the constructor only supports single variable nodes.  See other versions.");
            Integer time = null;
            if(times != null) {
                time = times[i];
            }
            orderlist.add(new VariableContext(node.getVariables().get(0), time));
        }

        this.initialize(table, orderlist, false);
    }

    /**
     * Initializes a new instance of the {@link TableIterator} class.
     * @param table The table.
     * @param order The iteration order. This must contain all variables in the table.
     */
    public TableIterator(Table table, Node[] order) {
        if(table == null) {
            throw new NullPointerException("table");
        }
        if(order == null) {
            throw new NullPointerException("order");
        }
        List<VariableContext> orderlist = new ArrayList<VariableContext>(order.length);
        // Every variable of every node is added in node order, so the list can be longer than
        // order, and its length must still equal the table's variable count.
        for(Node node : order) {
            NodeVariableCollection nodeVariables = node.getVariables();
            for(int i = 0; i < nodeVariables.size(); i++)
            {
                orderlist.add(new VariableContext(nodeVariables.get(i)));
            }
        }
        this.initialize(table, orderlist, false);
    }

    /**
     * Initializes a new instance of the {@link TableIterator} class.
     * @param table The table.
     * @param order The iteration order. This must contain all variables in the table.
     */
    public TableIterator(Table table, List<VariableContext> order) {
        if(table == null) {
            throw new NullPointerException("table");
        }
        if(order == null) {
            throw new NullPointerException("order");
        }
        // The caller supplied these contexts, so initialize builds new VariableContext instances
        // from them instead of holding the caller's objects.
        this.initialize(table, order, true);
    }

    /**
     * Initializes a new instance of the {@link TableIterator} class.
     * @param table The table.
     * @param order The iteration order. This must contain all variables in the table.
     */
    public TableIterator(Table table, VariableContextCollection order) {
        if(table == null) {
            throw new NullPointerException("table");
        }
        if(order == null) {
            throw new NullPointerException("order");
        }
        this.initialize(table, order, true);
    }

    /**
     * Requires contexts to have the same number of entries as the table's sorted variables, and
     * each entry must be found in the table.
     */
    private void initialize(Table table, List<VariableContext> contexts, boolean copyContexts) {
        int order_count = contexts.size();
        size = table.size();
        VariableContextCollection sortedVariables = table.getSortedVariables();

        if(order_count != sortedVariables.size()) {
            throw new IllegalArgumentException("order must contain the same nodes as table");
        }
        this.contexts = new VariableContext[order_count];
        if (copyContexts) {
            for (int i = 0; i < order_count; i++) {
                this.contexts[i] = new VariableContext(contexts.get(i));
            }
        } else {
            contexts.toArray(this.contexts);
        }

        this.table = table;
        variableCount = sortedVariables.size();
        lastVariableIndex = variableCount - 1;

        this.strides = new int[variableCount];
        this.stateCounts = new int[variableCount];
        this.stateRepeats = new int[variableCount];
        this.stateCounts = new int[variableCount];
        this.states = new int[variableCount];

        // Positions are visited right to left, so each position's stride is the product of the
        // state counts after it; for order [A(2 states), B(3 states)], B gets stride 1 and A gets
        // stride 3.
        int currentStride = 1;
        sameOrder = true;
        for(int i = lastVariableIndex; i >= 0; i--) {
            VariableContext context = this.contexts[i];
            strides[i] = currentStride;
            // Index of this context in the table's sorted variables; -1 means the variable, or the
            // variable at this time, is not in the table.
            int sortedVariableIndex = sortedVariables.indexOf(context, true);
            if(sortedVariableIndex == -1) {
                if(context.getTime() == null) {
                    throw new IllegalArgumentException(String.format("Variable [%s] not found in table.", context.getVariable().getName()));
                }
                throw new IllegalArgumentException(String.format("Variable [%s] not found in table at time [%s].", context.getVariable(), context.getTime()));
            }
            stateRepeats[i] = table.stateRepeat(sortedVariableIndex);
            // A single position that differs from its sorted position switches increment to the
            // stateRepeats arithmetic.
            if (sortedVariableIndex != i) {
                sameOrder = false;
            }

            VariableContext sortedContext = sortedVariables.get(sortedVariableIndex);

            // The state count comes from the table's own sorted context, the one that matched this
            // position.
            int stateCount = sortedContext.getVariable().getStates().size();
            currentStride *= stateCount;
            stateCounts[i] = stateCount;
        }
    }

    /**
     * The table size.
     */
    public final int size() {
        return size;
    }

    /**
     * The table being iterated over.
     */
    public final Table getTable() {
        return table;
    }

    /**
     * Gets the current table value.
     */
    public final double getValue() {
        return table.get(tableRow);
    }

    /**
     * Sets the current table value.
     */
    public final void setValue(double value) {
        table.set(tableRow, value);
    }

    /**
     *  Increments the iterator to the next row. This should not be called after the last row.
     */
    public final void increment() {
        // Calling increment once more after the last row has been passed throws instead of
        // wrapping around.
        if(row == size) {
            throw new IllegalStateException("Cannot iterate past the end of the table.");
        }
        // Odometer step: the last position is tried first. A position that wraps resets to 0 and
        // carries into the position before it.
        for(int i = lastVariableIndex; i >= 0; i--) {
            if (++states[i] == stateCounts[i]) {
                states[i] = 0;
                if (!sameOrder) {
                    // Undoes the (stateCount - 1) steps this position took since its last wrap.
                    // With stateRepeat 4 and 3 states, wrapping from state 2 subtracts 8.
                    tableRow -= stateRepeats[i] * (stateCounts[i] - 1);
                }
            } else {
                if (!sameOrder) {
                    tableRow += stateRepeats[i];
                }
                // Only the first position that did not wrap changes, so the positions before it
                // keep their states.
                break;
            }
        }
        // After the final row every position has wrapped, so the non-sameOrder tableRow returns to
        // 0 while row becomes size.
        row++;

        // When the table layout matches the iteration order, the physical index is the logical row
        // itself.
        if (sameOrder) {
            tableRow = row;
        }
    }

    /**
     * Gets the current row.
     */
    public final int getRow() {
        return row;
    }

    /**
     * Gets the current row index in the table.
     */
    public final int getTableRow() {
        return tableRow;
    }

    /**
     * Copies values from the specified array into the table, in the iterator order.
     * @param values The values to copy.
     */
    public final void copyFrom(double[] values) {
        if(values == null) {
            throw new NullPointerException("values");
        }
        // values may be longer than the table; elements beyond the table size are ignored.
        if(values.length < table.size()) {
            throw new IllegalArgumentException("values array must have at least the same number of elements as the table");
        }

        // Writing always starts from the first row, whatever position the iterator was at before.
        reset();

        if(sameOrder) {
            for(int i = 0; i < size; i++) {
                // Direct copy, because position i in iterator order is cell i in the table.
                table.set(i,values[i]);
            }
        } else {
            for(int i = 0; i < size; i++) {
                // values[i] goes to the table cell for logical row i; the last increment moves row
                // to size, which the following reset undoes.
                table.set(tableRow,values[i]);
                increment();
            }
        }

        // Leaves the iterator at the first row so that reading can start again straight away.
        reset();
    }

    /**
     * Resets the iterator to the first row.
     */
    public final void reset() {
        row = 0;
        tableRow = 0;
        for(int i = 0; i < variableCount; i++) {
            states[i] = 0;
        }
    }

    /**
     * Returns an array containing the current state of each variable being iterated over.
     * @param states The array to populate.
     */
    public final void getStates(int[] states) {
        if(states == null) {
            throw new NullPointerException("states");
        }
        if(states.length < variableCount) {
            throw new IllegalArgumentException("states array is too short");
        }

        // A table with no variables has nothing to copy.
        if(variableCount == 0) {
            return;
        }

        // Copies one entry per variable in iterator order; entries of the caller's array beyond
        // variableCount are left untouched.
        System.arraycopy(this.states, 0, states, 0, this.states.length);
    }

    /**
     * Gets the state index for a particular variable.
     * @param index The index of the variable in the iterator.
     */
    public final int getState(int index) {
        // index is a position in the iterator's order, not in the table's sorted order.
        return states[index];
    }
}
