package com.selreto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Class for performing fast read and write operations on a table.
 */
public final class TableAccessor {

	private int[] strides;
	private int[] stateCounts;
	private int[] repeats;
	private VariableContext[] contexts;
	private int nodeCount;
	private int lastIndex;
	private boolean identity;
	private int tableSize;
	private Table table;

	/**
	 * Create a new TableAccessor instance for a given table and ordered set of nodes.
	 *
	 * @param table The table to iterate over.
	 * @param order The order of nodes.
	 * @throws NullPointerException table or order are null.
	 * @throws IllegalArgumentException order must contain the same nodes as table
	 */
	public TableAccessor(Table table, Variable[] order) {
		if (table == null) {
			throw new NullPointerException("table");
		}
		if (order == null) {
			throw new NullPointerException("order");
		}
		int size = order.length;
		List<VariableContext> orderList = new ArrayList<VariableContext>(size);

		for (int idx = 0; idx < size; idx++) {
			orderList.add(new VariableContext(order[idx]));
		}
		initialize(table, orderList, false);
	}

	/**
	 * Create a new TableAccessor instance for a given table and ordered set of nodes.
	 *
	 * @param table The table to iterate over.
	 * @param order The order of the nodes and times.
	 * @throws NullPointerException table or order are null.
	 * @throws IllegalArgumentException order must contain the same nodes as table
	 */
	public TableAccessor(Table table, List<VariableContext> order) {
		if (table == null) {
			throw new NullPointerException("table");
		}
		if (order == null) {
			throw new NullPointerException("order");
		}
		initialize(table, order, true);
	}

	/**
	 * Create a new TableAccessor instance for a given table and ordered set of nodes.
	 *
	 * @param table The table to iterate over.
	 * @param order The order of the nodes and times.
	 * @throws NullPointerException table or order are null.
	 * @throws IllegalArgumentException order must contain the same nodes as table
	 */
	public TableAccessor(Table table, VariableContextCollection order) {
		if (table == null) {
			throw new NullPointerException("table");
		}
		if (order == null) {
			throw new NullPointerException("order");
		}
		initialize(table, order, true);
	}

	/**
	 * Create a new TableAccessor instance for a given table and ordered set of nodes/times.
	 *
	 * @param table The table to iterate over.
	 * @param order The order of the nodes and times.  Note only a single variable node can be accessed.
	 * @param times (Optional) This can be used to index over the same node multiple times. If not used this
	 *              parameter must be null and each node must be unique.
	 * @throws NullPointerException     table or order is null.
	 * @throws IllegalArgumentException order contains a node that is not in the table or times count must match
	 *                                  order count.
	 * @throws UnsupportedOperationException order contains a multi-variable node.
	 */
	public TableAccessor(Table table, Node[] order, Integer[] times) {
		if (table == null) {
			throw new NullPointerException("table");
		}
		if (order == null) {
			throw new NullPointerException("order");
		}
		int orderCount = order.length;
		if (times != null && times.length != orderCount) {
			throw new IllegalArgumentException("times count must match order count.");
		}
		List<VariableContext> orderList = new ArrayList<VariableContext>(orderCount);
		for (int idx = 0; idx < orderCount; idx++) {
			if (order[idx].getVariables().size() != 1) {
				throw new UnsupportedOperationException("This version of the constructor only supports single variable nodes.  See other versions.");
			}
			orderList.add(new VariableContext(order[idx].getVariables().get(0), times == null ? null : times[idx]));
		}

		initialize(table, orderList, false);
	}

	/**
	 * Create a new TableAccessor instance for a given table and ordered set of nodes/times.
	 *
	 * @param table The table to iterate over.
	 * @param order The order of the nodes and times.
	 * @param times (Optional) This can be used to index over the same node multiple times. If not used this
	 *              parameter must be null and each node must be unique.
	 * @throws NullPointerException     table or order is null.
	 * @throws IllegalArgumentException order contains a node that is not in the table.
	 */
	public TableAccessor(Table table, Variable[] order, Integer[] times) {
		if (table == null) {
			throw new NullPointerException("table");
		}
		if (order == null) {
			throw new NullPointerException("order");
		}
		List<VariableContext> orderList = new ArrayList<VariableContext>(order.length);
		for (int idx = 0; idx < order.length; idx++) {
			orderList.add(new VariableContext(order[idx], times == null ? null : times[idx]));
		}
		initialize(table, orderList, false);
	}

	/**
	 * Create a new TableAccessor instance for a given table and ordered set of nodes/times.
	 *
	 * @param table The table to iterate over.
	 * @param order The order of the nodes and times.
	 * @param times (Optional) This can be used to index over the same node multiple times. If not used this
	 *              parameter must be null and each node must be unique.
	 * @throws NullPointerException     table or order is null.
	 * @throws IllegalArgumentException order contains a node that is not in the table.
	 */
	public TableAccessor(Table table, List<Variable> order, List<Integer> times) {
		if (table == null) {
			throw new NullPointerException("table");
		}
		if (order == null) {
			throw new NullPointerException("order");
		}
		VariableContext[] contexts = new VariableContext[order.size()];
		for (int idx = 0; idx < contexts.length; idx++) {
			contexts[idx] = new VariableContext(order.get(idx), times == null ? null : times.get(idx));
		}
		List<VariableContext> orderList = Arrays.asList(contexts);
		initialize(table, orderList, false);
	}

	private void initialize(Table table, List<VariableContext> order, boolean cloneOrder) {
		int size = order.size();
		this.tableSize = table.size();
		VariableContextCollection sortedVariables = table.getSortedVariables();
		if (size != sortedVariables.size()) {
			throw new IllegalArgumentException("order must contain the same nodes as table");
		}
		this.contexts = new VariableContext[size];
		if (cloneOrder) {
			for (int idx = 0; idx < size; idx++) {
				this.contexts[idx] = new VariableContext(order.get(idx));
			}
		} else {
			order.toArray(this.contexts);
		}

		this.table = table;

		this.nodeCount = sortedVariables.size();
		this.lastIndex = nodeCount - 1;
		this.strides = new int[nodeCount];
		this.stateCounts = new int[nodeCount];
		this.repeats = new int[nodeCount];
		int multiplier = 1;
		identity = true;
		for (int layer = lastIndex; layer >= 0; layer--) {
			VariableContext context = this.contexts[layer];
			this.strides[layer] = multiplier;
			int tableIndex = sortedVariables.indexOf(context, true);
			if (tableIndex == -1) {
				if (context.getTime() == null) {
					throw new IllegalArgumentException(String.format("Variable [%s] not found in table.", context.getVariable().getName()));
				} else {
					throw new IllegalArgumentException(String.format("Variable [%s] not found at time %s in table.", context.getVariable().getName(), context.getTime()));
				}
			}
			this.repeats[layer] = table.stateRepeat(tableIndex);
			if (tableIndex != layer) {
				identity = false;
			}
			Variable v = sortedVariables.get(tableIndex).getVariable();
			int stateCount = v.getStates().size();
			multiplier *= stateCount;
			this.stateCounts[layer] = stateCount;
		}
	}

	/**
	 * Copy values from the supplied array into the table. Note: the supplied array order must the same as the order supplied in the constructor.
	 *
	 * @param values The array to copy values from.
	 * @throws NullPointerException values is null.
	 * @throws IllegalArgumentException  The values array must have at least the same number of elements as the table.
	 */
	public void copyFrom(double[] values) {
		if (values == null) {
			throw new NullPointerException("values");
		}
		if (values.length < this.table.size()) {
			throw new IllegalArgumentException("values array must have at least the same number of elements as the table");
		}
		int length = table.size();
		for (int idx = 0; idx < length; idx++) {
			set(idx, values[idx]);
		}
	}

	/**
	 * Constructor.
	 *
	 * @param table The table to iterate over.
	 * @param order The order of nodes.
	 * @throws NullPointerException table or order are null.
	 * @throws IllegalArgumentException order must contain the same nodes as table
	 */
	public TableAccessor(Table table, Node[] order) {
		if (table == null) {
			throw new NullPointerException("table");
		}
		if (order == null) {
			throw new NullPointerException("order");
		}
		int orderCount = order.length;
		List<VariableContext> orderList = new ArrayList<VariableContext>(orderCount);
		for (int idx = 0; idx < orderCount; idx++) {
			Node node = order[idx];
			NodeVariableCollection variables = node.getVariables();
			int variableCount = variables.size();
			for (int variableIdx = 0; variableIdx < variableCount; variableIdx++) {
				orderList.add(new VariableContext(variables.get(variableIdx)));
			}
		}
		initialize(table, orderList, false);
	}

	/** Gets the table which this class will operate over.
	 * @return The table.
	 */
	public Table getTable() {
		return this.table;
	}

	/**
	 * Gets the number of table entries.
	 *
	 * @return The size.
	 */
	public int size() {
		return this.tableSize;
	}

	/**
	 * Gets the table probability associated with the state index.
	 *
	 * @param states The state index.
	 * @return The probability.
	 * @exception NullPointerException states is null.
	 */
	public double get(int[] states) {
		return this.table.get(this.indexOfStates(states));
	}

	/**
	 * Sets the table probability associated with the state index.
	 *
	 * @param states      The state index.
	 * @param probability The probability.
	 */
	public void set(int[] states, double probability) {
		this.table.set(this.indexOfStates(states), probability);
	}

	/**
	 * Gets the table value at the table position.
	 *
	 * @param layer The index into the table.
	 * @return The value.
	 */
	public double get(int layer) {
		return this.table.get(this.getTableIndex(layer));
	}

	/**
	 * Sets the table value at the table index.
	 *
	 * @param layer The index into the table.
	 * @param value The value.
	 */
	public void set(int layer, double value) {
		this.table.set(this.getTableIndex(layer), value);
	}

	/**
	 * Gets the state index for the row index.
	 *
	 * @param layer  The index into the table.
	 * @param states The state index.
	 * @exception NullPointerException states is null
	 * @exception IllegalArgumentException states length must be >= the node count
	 */
	public void getStates(int layer, int[] states) {
		if (states == null) {
			throw new NullPointerException("states");
		}
		if (states.length < this.nodeCount) {
			throw new IllegalArgumentException("states array is too short");
		}
		if (this.nodeCount == 0) {
			return;
		}
		int currentIndex = layer;
		for (int index = 0; index < this.lastIndex; index++) {
			int stride = this.strides[index];
			int stateIndex = currentIndex / stride;
			states[index] = stateIndex;
			currentIndex -= stateIndex * stride;
		}
		states[this.lastIndex] = currentIndex;
	}

	/**
	 * Gets the layer index for the state index.
	 *
	 * @param states The state index.
	 * @return The layer index.
	 * @exception NullPointerException states is null.
	 * @exception IllegalArgumentException state length must match node count
	 */
	public int getRow(int[] states) {
		if (states == null) {
			throw new NullPointerException("states");
		}
		if (states.length != this.strides.length) {
			throw new IllegalArgumentException("states length is invalid");
		}
		int rowIndex = 0;
		for (int index = 0; index < this.strides.length; index++) {
			rowIndex += states[index] * this.strides[index];
		}
		return rowIndex;
	}

	/**
	 * Gets the state index from a table index and node layer.
	 *
	 * @param layer The table index.
	 * @param index The index into the node collection.
	 * @return The state index.
	 */
	public int getState(int layer, int index) {
		int stride = this.strides[index];
		int stateIndex = layer / stride;
		int stateCount = this.stateCounts[index];
		return stateIndex % stateCount;
	}

	/**
	 * Gets the table index from the specified state index.
	 *
	 * @param states The state index.
	 * @return The table index.
	 */
	private int indexOfStates(int[] states) {
		int currentIndex = 0;
		for (int index = 0; index < this.nodeCount; index++) {
			currentIndex += this.strides[index] * states[index];
		}
		return this.getTableIndex(currentIndex);
	}

	/**
	 * Gets the table index.
	 *
	 * @param layer The index into the table.
	 * @return The table index.
	 */
	public int getTableIndex(int layer) {
		if (this.identity) {
			return layer;
		}
		int currentIndex = layer;
		int tableIndex = 0;
		for (int index = 0; index < this.lastIndex; index++) {
			int stride = this.strides[index];
			int stateIndex = currentIndex / stride;
			tableIndex += this.repeats[index] * stateIndex;
			currentIndex -= stateIndex * stride;
		}
		tableIndex += this.repeats[this.lastIndex] * currentIndex;
		return tableIndex;
	}
}
