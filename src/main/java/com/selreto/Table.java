package com.selreto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * A discrete probability (or potential) table over a set of discrete variables.<br/><br/>
 * The variables are held sorted (by time, no time first, then by {@link Variable#compareTo}) in
 * {@link #getSortedVariables()}. Values are stored row-major in that order: the last sorted
 * variable varies fastest, and {@link #stateRepeat(int)} is the stride of a sorted variable.
 * Whether a variable is on the head or the tail ({@link HeadTail}) decides how {@link #normalize}
 * works: each configuration of the tail variables is normalized over the head variables.
 */
public class Table implements Distribution {

	/** Orders variable contexts by time (no time first), then by variable. */
	static final Comparator<VariableContext> CONTEXT_ORDER = new Comparator<VariableContext>() {
		@Override
		public int compare(VariableContext a, VariableContext b) {
			Integer ta = a.getTime();
			Integer tb = b.getTime();
			if (ta == null ? tb != null : tb == null) {
				return ta == null ? -1 : 1;
			}
			if (ta != null && ta.intValue() != tb.intValue()) {
				return ta.compareTo(tb);
			}
			return a.getVariable().compareTo(b.getVariable());
		}
	};

	private VariableContextCollection sortedVariables;
	private int[] stateCounts;
	private int[] stateRepeats;
	private double[] values;
	private Node owner;
	private boolean locked;

	/**
	 * Initializes a new table over the given variable contexts, with all values zero.
	 * @param contexts The variable contexts, in any order.
	 */
	public Table(List<VariableContext> contexts) {
		this(contexts.toArray(new VariableContext[contexts.size()]), contexts.size(), null);
	}

	/**
	 * Initializes a new table over the given variable contexts, all placed on the head or all on the tail.
	 * @param contexts The variable contexts, in any order.
	 * @param headTail The head or tail setting given to every variable.
	 */
	public Table(List<VariableContext> contexts, HeadTail headTail) {
		this(contexts.toArray(new VariableContext[contexts.size()]), contexts.size(), headTail);
	}

	/**
	 * Initializes a new table over a single variable context.
	 * @param context The variable context.
	 */
	public Table(VariableContext context) {
		this(new VariableContext[] { context }, 1, null);
	}

	/**
	 * Initializes a new table over a single variable, with no time.
	 * @param variable The variable.
	 */
	public Table(Variable variable) {
		this(new VariableContext(variable));
	}

	/**
	 * Initializes a new table over a single variable at a time.
	 * @param variable The variable.
	 * @param time The time, or null for a variable that is not temporal.
	 */
	public Table(Variable variable, Integer time) {
		this(new VariableContext(variable, time));
	}

	/**
	 * Initializes a new table over the given variables, with no times.
	 * @param variables The variables, in any order.
	 */
	public Table(Variable[] variables) {
		this(toContexts(variables), variables.length, null);
	}

	/**
	 * Initializes a new table over the given variable contexts.
	 * @param contexts The variable contexts, in any order.
	 */
	public Table(VariableContext[] contexts) {
		this(contexts, contexts.length, null);
	}

	/**
	 * Initializes a new table over the first count entries of an array of variable contexts.
	 * @param contexts The variable contexts, in any order.
	 * @param count The number of entries of contexts to use.
	 */
	public Table(VariableContext[] contexts, int count) {
		this(contexts, count, null);
	}

	/**
	 * Initializes a new table over the first count entries of an array of variable contexts.
	 * @param contexts The variable contexts, in any order.
	 * @param count The number of entries of contexts to use.
	 * @param headTail If not null, the head or tail setting given to every variable.
	 */
	public Table(VariableContext[] contexts, int count, HeadTail headTail) {
		VariableContext[] sorted = new VariableContext[count];
		for (int i = 0; i < count; i++) {
			sorted[i] = new VariableContext(contexts[i]);
			if (headTail != null) {
				sorted[i].setHeadTail(headTail);
			}
		}
		Arrays.sort(sorted, CONTEXT_ORDER);
		this.sortedVariables = new VariableContextCollection(sorted, false);

		int n = count;
		this.stateCounts = new int[n];
		this.stateRepeats = new int[n];
		int repeat = 1;
		for (int i = n - 1; i >= 0; i--) {
			stateRepeats[i] = repeat;
			stateCounts[i] = sorted[i].getVariable().getStates().size();
			repeat *= stateCounts[i];
		}
		this.values = new double[repeat];
	}

	/**
	 * Initializes a new table as a copy of another (variables and values; not owner or lock).
	 * @param table The table to copy.
	 */
	public Table(Table table) {
		this(table, null);
	}

	private Table(Table table, Integer timeOffset) {
		this.sortedVariables = new VariableContextCollection(table.sortedVariables, timeOffset);
		this.stateCounts = table.stateCounts;
		this.stateRepeats = table.stateRepeats;
		this.values = table.values.clone();
	}

	private static VariableContext[] toContexts(Variable[] variables) {
		VariableContext[] contexts = new VariableContext[variables.length];
		for (int i = 0; i < variables.length; i++) {
			contexts[i] = new VariableContext(variables[i]);
		}
		return contexts;
	}

	@Override
	public final VariableContextCollection getSortedVariables() {
		return sortedVariables;
	}

	/** Gets the number of values in the table (the product of the state counts). */
	public final int size() {
		return values.length;
	}

	/**
	 * Gets the number of states of a sorted variable.
	 * @param sortedIndex The index of the variable in {@link #getSortedVariables()}.
	 */
	public final int stateCount(int sortedIndex) {
		return stateCounts[sortedIndex];
	}

	/**
	 * Gets the number of consecutive values over which a sorted variable keeps the same state,
	 * that is, the step in the values between two of its consecutive states.
	 * @param sortedIndex The index of the variable in {@link #getSortedVariables()}.
	 */
	public final int stateRepeat(int sortedIndex) {
		return stateRepeats[sortedIndex];
	}

	/**
	 * Gets a value.
	 * @param row The index of the value, in sorted order.
	 */
	public final double get(int row) {
		return values[row];
	}

	/**
	 * Sets a value.
	 * @param row The index of the value, in sorted order.
	 * @param value The new value.
	 */
	public final void set(int row, double value) {
		values[row] = value;
	}

	/**
	 * Gets the value for a combination of states, one for each variable in the table.
	 * @param states The states, in any order.
	 */
	public final double get(State... states) {
		return values[getSortedIndex(states)];
	}

	/**
	 * Gets the value for a combination of states and times, one for each variable in the table.
	 * @param states The states with their times, in any order.
	 */
	public final double get(StateContext... states) {
		return values[getSortedIndex(states)];
	}

	/**
	 * Gets the index of the value for a combination of states, one for each variable in the table.
	 * @param states The states, in any order.
	 */
	public final int getSortedIndex(State... states) {
		int index = 0;
		for (State state : states) {
			int i = sortedVariables.indexOf(state.getVariable());
			if (i == -1) {
				throw new IllegalArgumentException(String.format("Variable [%s] not found in table.", state.getVariable().getName()));
			}
			index += state.getIndex() * stateRepeats[i];
		}
		return index;
	}

	/**
	 * Gets the index of the value for a combination of states and times, one for each variable in the table.
	 * @param states The states with their times, in any order.
	 */
	public final int getSortedIndex(StateContext... states) {
		int index = 0;
		for (StateContext state : states) {
			int i = sortedVariables.indexOf(state.getState().getVariable(), state.getTime());
			if (i == -1) {
				throw new IllegalArgumentException(String.format("Variable [%s] not found in table.", state.getState().getVariable().getName()));
			}
			index += state.getState().getIndex() * stateRepeats[i];
		}
		return index;
	}

	/** Sets every value to the same value. */
	public final void setAll(double value) {
		Arrays.fill(values, value);
	}

	/** Adds a value to every value. */
	public final void addAll(double value) {
		for (int i = 0; i < values.length; i++) {
			values[i] += value;
		}
	}

	/**
	 * Adds the values of a table of the same size, value by value.
	 * @param table The table to add.
	 */
	public final void add(Table table) {
		checkSameSize(table.values.length);
		for (int i = 0; i < values.length; i++) {
			values[i] += table.values[i];
		}
	}

	/**
	 * Copies values, in sorted order, into this table.
	 * @param source The values; it must hold at least {@link #size()} values.
	 */
	public final void copyFrom(double[] source) {
		if (source.length < values.length) {
			throw new IllegalArgumentException("The values array must have at least the same number of elements as the table.");
		}
		System.arraycopy(source, 0, values, 0, values.length);
	}

	/**
	 * Copies the values of this table into a table of the same size (the variables are not changed).
	 * @param target The table to copy to.
	 */
	public final void copyTo(Table target) {
		target.checkSameSize(values.length);
		System.arraycopy(values, 0, target.values, 0, values.length);
	}

	/**
	 * Copies the values of this table, in sorted order, into an array.
	 * @param target The array; it must hold at least {@link #size()} values.
	 */
	public final void copyTo(double[] target) {
		System.arraycopy(values, 0, target, 0, values.length);
	}

	private void checkSameSize(int size) {
		if (size != values.length) {
			throw new IllegalArgumentException("The tables do not have the same size.");
		}
	}

	/** Gets the sum of all values. */
	public final double sum() {
		double sum = 0;
		for (double value : values) {
			sum += value;
		}
		return sum;
	}

	/** Gets whether every value is non-zero. */
	public final boolean areAllValuesNonZero() {
		for (double value : values) {
			if (value == 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Calls back for each non-zero value, in sorted order.
	 * @param callback Receives the index and the value.
	 */
	public final void nonZero(NonZeroValues callback) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] != 0) {
				callback.value(i, values[i]);
			}
		}
	}

	/**
	 * Gets the state, of the first sorted variable, at the largest value (the first one on ties).
	 * For a table over a single variable this is its most probable state; null for a table with
	 * no variables.
	 */
	public final State getMaxValue() {
		if (sortedVariables.size() == 0) {
			return null;
		}
		int best = 0;
		for (int i = 1; i < values.length; i++) {
			if (values[i] > values[best]) {
				best = i;
			}
		}
		return sortedVariables.get(0).getVariable().getStates().get(best / stateRepeats[0]);
	}

	/**
	 * Normalizes the table. See {@link #normalize(boolean)}; a zero sum leaves the values as they are.
	 * @return false if a sum was zero.
	 */
	public final boolean normalize() {
		return normalize(false);
	}

	/**
	 * Normalizes the table: the values of each tail configuration are divided by their sum over the
	 * head variables (so a table with only tail variables becomes all 1); a table with no tail
	 * variables is divided by its total.
	 * @param unifyZeroSum If true, values whose sum is zero are set uniform.
	 * @return false if a sum was zero.
	 */
	public final boolean normalize(boolean unifyZeroSum) {
		List<VariableContext> tail = new ArrayList<VariableContext>();
		for (VariableContext context : sortedVariables) {
			if (context.isTail()) {
				tail.add(context);
			}
		}

		if (tail.size() == 0) {
			double sum = sum();
			if (sum == 0) {
				if (unifyZeroSum) {
					setAll(1.0 / values.length);
				}
				return false;
			}
			for (int i = 0; i < values.length; i++) {
				values[i] /= sum;
			}
			return true;
		}

		// sums over the head for each tail configuration, spread back over the whole table
		Table sums = new Table(tail);
		sums.marginalize(this, true, PropagationMethod.SUM);
		double[] divisor = new double[values.length];
		spreader(this, sums.indexIn(this)).propagateDefault(divisor, sums.values, true);

		double uniform = (double) sums.values.length / values.length;
		boolean result = true;
		for (int i = 0; i < values.length; i++) {
			if (divisor[i] == 0) {
				result = false;
				if (unifyZeroSum) {
					values[i] = uniform;
				}
			} else {
				values[i] /= divisor[i];
			}
		}
		return result;
	}

	/** Multiplies every value by a factor. */
	public final void multiplyInPlace(double factor) {
		for (int i = 0; i < values.length; i++) {
			values[i] *= factor;
		}
	}

	/**
	 * Multiplies this table by a table over some or all of its variables (spread across the others).
	 * @param table The table to multiply by.
	 * @throws MultiplicationUndefinedException table has variables not in this table.
	 */
	public final void multiplyInPlace(Table table) {
		multiplyInPlace(table, false);
	}

	/**
	 * Multiplies this table by, or overwrites it with, a table over some or all of its variables
	 * (spread across the others). Variables on the head of table are put on the head of this table,
	 * as in {@link #multiply(Distribution)}.
	 * @param table The table to multiply by.
	 * @param overwrite If true the values of table are copied in rather than multiplied in.
	 * @throws MultiplicationUndefinedException table has variables not in this table.
	 */
	public final void multiplyInPlace(Table table, boolean overwrite) {
		int[] equivalentIndex = table.indexIn(this);
		if (equivalentIndex == null) {
			throw new MultiplicationUndefinedException();
		}
		for (int i = 0; i < equivalentIndex.length; i++) {
			if (table.sortedVariables.get(i).isHead()) {
				sortedVariables.get(equivalentIndex[i]).setHeadTail(HeadTail.HEAD);
			}
		}
		if (equivalentIndex.length == 0) {
			if (overwrite) {
				setAll(table.values[0]);
			} else {
				multiplyInPlace(table.values[0]);
			}
			return;
		}
		spreader(this, equivalentIndex).propagateDefault(values, table.values, overwrite);
	}

	/**
	 * Divides this table by a table over some or all of its variables (spread across the others),
	 * with x/0 = 0. Variables on the head of the divisor are put on the tail of this table, so that
	 * for example P(A,B|C) / P(B|C) gives P(A|B,C).
	 * @param table The table to divide by.
	 */
	public final void divideInPlace(Table table) {
		int[] equivalentIndex = table.indexIn(this);
		if (equivalentIndex == null) {
			throw new IllegalArgumentException("The divisor has variables that are not in the table.");
		}
		double[] divisor = new double[values.length];
		if (equivalentIndex.length == 0) {
			Arrays.fill(divisor, table.values[0]);
		} else {
			spreader(this, equivalentIndex).propagateDefault(divisor, table.values, true);
		}
		for (int i = 0; i < values.length; i++) {
			values[i] = divisor[i] == 0 ? 0 : values[i] / divisor[i];
		}
		for (int i = 0; i < equivalentIndex.length; i++) {
			if (table.sortedVariables.get(i).isHead()) {
				sortedVariables.get(equivalentIndex[i]).setHeadTail(HeadTail.TAIL);
			}
		}
	}

	/**
	 * Fills this table with the marginal of a table over all of this table's variables (and maybe more).
	 * Variables on the head of source are put on the head of this table, so that for example the
	 * marginal of P(A,B,C) over B and C is P(B,C) even where this table held the sum of P(D|B,C).
	 * @param source The table to marginalize.
	 * @param reset If true the values are replaced; if false the marginal is added to them
	 * (or, for {@link PropagationMethod#MAX}, the larger of the two kept).
	 * @param method SUM or MAX.
	 */
	public final void marginalize(Table source, boolean reset, PropagationMethod method) {
		int[] equivalentIndex = indexIn(source);
		if (equivalentIndex == null) {
			throw new IllegalArgumentException("The table has variables that are not in the source.");
		}
		for (int i = 0; i < equivalentIndex.length; i++) {
			if (source.sortedVariables.get(equivalentIndex[i]).isHead()) {
				sortedVariables.get(i).setHeadTail(HeadTail.HEAD);
			}
		}
		if (equivalentIndex.length == 0) {
			double result = reset ? (method == PropagationMethod.MAX ? Double.NEGATIVE_INFINITY : 0) : values[0];
			for (double value : source.values) {
				result = method == PropagationMethod.MAX ? Math.max(result, value) : result + value;
			}
			values[0] = result;
			return;
		}
		marginalizer(source, equivalentIndex, method, reset).propagate(source.values, values, reset, method);
	}

	/**
	 * Fills this table with the marginal of the product of several tables, going through the
	 * combined states one at a time rather than building the product table.
	 * @param tables The tables to multiply; together they must hold all of this table's variables.
	 * @param options The cancellation and the propagation method.
	 */
	public final void marginalizeLowMemory(Table[] tables, MarginalizeLowMemoryOptions options) {
		boolean max = options.propagation == PropagationMethod.MAX;
		Cancellation cancellation = options.cancellation;

		// the sorted union of the variables of all tables
		List<VariableContext> all = new ArrayList<VariableContext>();
		for (Table table : tables) {
			all.addAll(table.sortedVariables);
		}
		all.sort(CONTEXT_ORDER);
		List<VariableContext> union = new ArrayList<VariableContext>();
		for (VariableContext context : all) {
			if (union.isEmpty() || CONTEXT_ORDER.compare(union.get(union.size() - 1), context) != 0) {
				union.add(context);
			}
		}

		// per union variable: state count, and its stride in each table and in this table (0 if absent)
		int n = union.size();
		int[] counts = new int[n];
		int[][] strides = new int[tables.length][n];
		int[] targetStrides = new int[n];
		for (int d = 0; d < n; d++) {
			VariableContext context = union.get(d);
			counts[d] = context.getVariable().getStates().size();
			for (int t = 0; t < tables.length; t++) {
				int index = tables[t].sortedVariables.indexOf(context, true);
				strides[t][d] = index == -1 ? 0 : tables[t].stateRepeats[index];
			}
			int index = sortedVariables.indexOf(context, true);
			targetStrides[d] = index == -1 ? 0 : stateRepeats[index];
		}
		for (VariableContext context : sortedVariables) {
			if (!containsContext(union, context)) {
				throw new IllegalArgumentException("The table has variables that are not in the tables to marginalize.");
			}
		}

		setAll(max ? Double.NEGATIVE_INFINITY : 0);

		int[] states = new int[n];
		int[] offsets = new int[tables.length];
		int target = 0;
		long total = 1;
		for (int d = 0; d < n; d++) {
			total *= counts[d];
		}
		for (long row = 0; row < total; row++) {
			if (cancellation != null && (row & 0xFFFF) == 0 && cancellation.getCancel()) {
				throw new CancellationException();
			}
			double product = 1;
			for (int t = 0; t < tables.length; t++) {
				product *= tables[t].values[offsets[t]];
			}
			if (max) {
				values[target] = Math.max(values[target], product);
			} else {
				values[target] += product;
			}
			// next combination, the last variable fastest
			for (int d = n - 1; d >= 0; d--) {
				if (++states[d] < counts[d]) {
					for (int t = 0; t < tables.length; t++) {
						offsets[t] += strides[t][d];
					}
					target += targetStrides[d];
					break;
				}
				states[d] = 0;
				for (int t = 0; t < tables.length; t++) {
					offsets[t] -= strides[t][d] * (counts[d] - 1);
				}
				target -= targetStrides[d] * (counts[d] - 1);
			}
		}
	}

	private static boolean containsContext(List<VariableContext> contexts, VariableContext context) {
		for (VariableContext item : contexts) {
			if (CONTEXT_ORDER.compare(item, context) == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets the table for a combination of states, over the variables whose state is not given.
	 * @param states One entry per sorted variable: its state index, or null to keep the variable.
	 */
	public final Table instantiate(Integer[] states) {
		List<VariableContext> remaining = new ArrayList<VariableContext>();
		for (int i = 0; i < stateCounts.length; i++) {
			if (states[i] == null) {
				remaining.add(sortedVariables.get(i));
			}
		}
		Table result = new Table(remaining);
		new DoubleStridedView(stateCounts, states).gather(result.values, values);
		return result;
	}

	/**
	 * Gets the table for a combination of states, over the variables whose state is not given.
	 * @param values One entry per sorted variable: its state index, or null to keep the variable.
	 */
	@Override
	public final Table instantiate(Double[] values) {
		Integer[] states = new Integer[values.length];
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null) {
				states[i] = values[i].intValue();
			}
		}
		return instantiate(states);
	}

	@Override
	public final void timeShift(int delta) {
		if (delta == 0) {
			return;
		}
		for (VariableContext context : sortedVariables) {
			if (context.getTime() != null) {
				context.setTime(context.getTime() + delta);
			}
		}
		sortedVariables.shiftTimes(delta);
	}

	@Override
	public final boolean getLocked() {
		return locked;
	}

	@Override
	public final void setLocked(boolean value) {
		locked = value;
	}

	/** Gets whether the table is owned by a node or locked; such a table should be copied before it is changed. */
	@Override
	public final boolean isReadOnly() {
		return owner != null || locked;
	}

	@Override
	public final Node getOwner() {
		return owner;
	}

	/** Sets the node that owns this table, or null. */
	public final void setOwner(Node value) {
		owner = value;
	}

	@Override
	public final Distribution getOuter() {
		return null;
	}

	/**
	 * Multiplies this distribution by another into a new distribution over the variables of both.
	 * A variable is on the head of the result if it is on the head of either. A {@link CLGaussian}
	 * gives a {@link CLGaussian}.
	 */
	@Override
	public final Distribution multiply(Distribution other) {
		if (!(other instanceof Table)) {
			return other.multiply(this);
		}
		Table table = (Table) other;
		List<VariableContext> contexts = new ArrayList<VariableContext>();
		for (VariableContext context : sortedVariables) {
			contexts.add(new VariableContext(context));
		}
		for (VariableContext context : table.sortedVariables) {
			int index = sortedVariables.indexOf(context, true);
			if (index == -1) {
				contexts.add(context);
			} else if (context.isHead()) {
				contexts.get(index).setHeadTail(HeadTail.HEAD);
			}
		}
		Table result = new Table(contexts);
		result.multiplyInPlace(this, true);
		result.multiplyInPlace(table, false);
		return result;
	}

	/**
	 * Divides a copy of this table by the table of another distribution; see {@link #divideInPlace(Table)}.
	 */
	@Override
	public final Table divide(Distribution other) {
		Table result = copy();
		result.divideInPlace(other.getTable());
		return result;
	}

	/** Fills this table with the sum marginal of a distribution; see {@link #marginalize(Table, boolean, PropagationMethod)}. */
	@Override
	public final void marginalize(Distribution lhs) {
		marginalize(lhs.getTable(), true, PropagationMethod.SUM);
	}

	/** Fills this table with the marginal of a distribution; see {@link #marginalize(Table, boolean, PropagationMethod)}. */
	@Override
	public final void marginalize(Distribution lhs, PropagationMethod method) {
		marginalize(lhs.getTable(), true, method);
	}

	@Override
	public final Table copy() {
		return new Table(this, null);
	}

	@Override
	public final Table copy(Integer timeOffset) {
		return new Table(this, timeOffset);
	}

	@Override
	public final Table getTable() {
		return this;
	}

	/**
	 * Gets the index, in the sorted variables of a larger table, of each of this table's sorted
	 * variables (in increasing order), or null if a variable is not in it.
	 */
	private int[] indexIn(Table large) {
		int n = sortedVariables.size();
		int[] result = new int[n];
		for (int i = 0; i < n; i++) {
			int index = large.sortedVariables.indexOf(sortedVariables.get(i), true);
			if (index == -1) {
				return null;
			}
			result[i] = index;
		}
		return result;
	}

	/**
	 * Creates a propagator that sums (or takes the maximum of) a large table down onto the
	 * (non-empty) subset of its variables at equivalentIndex. The fast {@link PropagationTable}
	 * serves binary variables with one variable, not the last, left out, when the values are to be
	 * replaced.
	 */
	private static Propagator marginalizer(Table large, int[] equivalentIndex, PropagationMethod method, boolean reset) {
		int n = large.stateCounts.length;
		if (reset && equivalentIndex.length == n - 1 && equivalentIndex[n - 2] == n - 1 && isBinary(large)) {
			return new PropagationTable(equivalentIndex, large.stateCounts);
		}
		IndexRuns runs = new IndexRuns(equivalentIndex, n);
		if (method == PropagationMethod.MAX) {
			return new MaxPropagator(runs, large.stateCounts);
		}
		return new StridedPropagator(runs, large.stateCounts);
	}

	/**
	 * Creates a propagator that spreads a table over the (non-empty) subset of a large table's
	 * variables at equivalentIndex across the large table. The fast {@link PropagationTable} serves
	 * binary variables with only the first one left out.
	 */
	private static Propagator spreader(Table large, int[] equivalentIndex) {
		int n = large.stateCounts.length;
		if (equivalentIndex.length == n - 1 && equivalentIndex[0] == 1 && isBinary(large)) {
			return new PropagationTable(equivalentIndex, large.stateCounts);
		}
		return new StridedPropagator(new IndexRuns(equivalentIndex, n), large.stateCounts);
	}

	private static boolean isBinary(Table table) {
		for (int count : table.stateCounts) {
			if (count != 2) {
				return false;
			}
		}
		return true;
	}

	/** Options for {@link Table#marginalizeLowMemory}. */
	public static class MarginalizeLowMemoryOptions {
		private Cancellation cancellation;
		private PropagationMethod propagation = PropagationMethod.SUM;

		/** Sets the cancellation checked while marginalizing, or null. */
		public final void setCancellation(Cancellation value) {
			cancellation = value;
		}

		/** Sets SUM or MAX. */
		public final void setPropagation(PropagationMethod value) {
			propagation = value;
		}
	}

	/** Receives the non-zero values of a table; see {@link Table#nonZero}. */
	public interface NonZeroValues {
		/**
		 * Receives a non-zero value.
		 * @param row The index of the value.
		 * @param v The value.
		 */
		void value(int row, double v);
	}
}
