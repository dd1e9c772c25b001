package com.selreto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A conditional linear Gaussian (CLG) distribution.
 * <p>
 * The discrete variables are held in a {@link Table}; every row of that table (one configuration of
 * the discrete variables) carries a weight (the table value), a mean per continuous head variable,
 * a symmetric covariance matrix over the heads and a regression weight per head and continuous tail
 * variable. For row r the heads are distributed as N(mean_r + W_r * tail, covariance_r).
 * <p>
 * The sorted variables are the sorted discrete variables, followed by the sorted continuous head
 * variables, followed by the sorted continuous tail variables.
 */
public class CLGaussian implements Distribution {

	/** The live discrete part; its values are the row weights. */
	Table table;

	/** The sorted continuous tail variables. */
	VariableContextCollection sortedContinuousTail;

	private VariableContextCollection sortedContinuousHead;
	private VariableContextCollection sortedVariables;

	/** Means, row * H + u. */
	private double[] means;
	/** Covariances (stored symmetric), (row * H + u) * H + v. */
	private double[] covariances;
	/** Regression weights, (row * H + u) * T + t. */
	private double[] weights;

	private Node owner;
	private boolean locked;

	/**
	 * Initializes a new CLGaussian over the specified variables. Discrete variables form the
	 * table, continuous variables are head or tail variables according to their context.
	 *
	 * @param variables The variables (with their times and head/tail roles).
	 */
	public CLGaussian(List<VariableContext> variables) {
		this(variables, (HeadTail) null);
	}

	/**
	 * Initializes a new CLGaussian over the specified variables, all of which take the given role.
	 *
	 * @param variables The variables.
	 * @param headTail The role given to every variable.
	 */
	public CLGaussian(List<VariableContext> variables, HeadTail headTail) {
		if (variables == null) {
			throw new NullPointerException("variables");
		}
		List<VariableContext> discrete = new ArrayList<VariableContext>();
		List<VariableContext> heads = new ArrayList<VariableContext>();
		List<VariableContext> tails = new ArrayList<VariableContext>();
		List<VariableContext> all = new ArrayList<VariableContext>();
		for (VariableContext vc : variables) {
			HeadTail ht = headTail != null ? headTail : vc.getHeadTail();
			VariableContext copy = new VariableContext(vc.getVariable(), vc.getTime(), ht);
			int existing = indexOfContext(all, copy);
			if (existing >= 0) {
				// the same variable (and time) twice: it is a head if it is a head in either
				if (ht == HeadTail.HEAD) {
					all.get(existing).setHeadTail(HeadTail.HEAD);
				}
				continue;
			}
			all.add(copy);
		}
		for (VariableContext vc : all) {
			if (vc.getVariable().getValueType() == VariableValueType.DISCRETE) {
				discrete.add(vc);
			} else if (vc.getHeadTail() == HeadTail.HEAD) {
				heads.add(vc);
			} else {
				tails.add(vc);
			}
		}
		initialize(new Table(discrete), heads, tails);
	}

	/**
	 * Initializes a new CLGaussian over a single (head) variable.
	 *
	 * @param variable The variable.
	 */
	public CLGaussian(Variable variable) {
		this(new VariableContext(variable));
	}

	/**
	 * Initializes a new CLGaussian over a single variable.
	 *
	 * @param variable The variable context.
	 */
	public CLGaussian(VariableContext variable) {
		this(Collections.singletonList(variable));
	}

	/**
	 * Initializes a new CLGaussian over the specified variables.
	 *
	 * @param variables The variable contexts.
	 */
	public CLGaussian(VariableContext[] variables) {
		this(Arrays.asList(variables));
	}

	/** Copy constructor, with an optional time shift of the continuous variables. */
	private CLGaussian(CLGaussian source, Integer timeOffset) {
		this.table = new Table(source.table);
		if (timeOffset != null) {
			this.table.timeShift(timeOffset.intValue());
		}
		this.sortedContinuousHead = new VariableContextCollection(source.sortedContinuousHead, timeOffset);
		this.sortedContinuousTail = new VariableContextCollection(source.sortedContinuousTail, timeOffset);
		this.means = source.means.clone();
		this.covariances = source.covariances.clone();
		this.weights = source.weights.clone();
		buildSortedVariables();
	}

	private void initialize(Table discrete, List<VariableContext> heads, List<VariableContext> tails) {
		this.table = discrete;
		Collections.sort(heads, Table.CONTEXT_ORDER);
		Collections.sort(tails, Table.CONTEXT_ORDER);
		this.sortedContinuousHead = new VariableContextCollection(heads.toArray(new VariableContext[heads.size()]), false);
		this.sortedContinuousTail = new VariableContextCollection(tails.toArray(new VariableContext[tails.size()]), false);
		int rows = this.table.size();
		int h = heads.size();
		int t = tails.size();
		this.means = new double[rows * h];
		this.covariances = new double[rows * h * h];
		this.weights = new double[rows * h * t];
		buildSortedVariables();
	}

	private void buildSortedVariables() {
		VariableContextCollection discrete = this.table.getSortedVariables();
		int d = discrete.size();
		int h = this.sortedContinuousHead.size();
		int t = this.sortedContinuousTail.size();
		VariableContext[] contexts = new VariableContext[d + h + t];
		for (int i = 0; i < d; i++) {
			contexts[i] = discrete.get(i);
		}
		for (int i = 0; i < h; i++) {
			contexts[d + i] = this.sortedContinuousHead.get(i);
		}
		for (int i = 0; i < t; i++) {
			contexts[d + h + i] = this.sortedContinuousTail.get(i);
		}
		Arrays.sort(contexts, Table.CONTEXT_ORDER);
		this.sortedVariables = new VariableContextCollection(contexts, false);
	}

	private static int indexOfContext(List<VariableContext> list, VariableContext vc) {
		for (int i = 0; i < list.size(); i++) {
			if (sameContext(list.get(i), vc)) {
				return i;
			}
		}
		return -1;
	}

	private static boolean sameContext(VariableContext a, VariableContext b) {
		if (a.getVariable() != b.getVariable()) {
			return false;
		}
		return a.getTime() == null ? b.getTime() == null : a.getTime().equals(b.getTime());
	}

	// ------------------------------------------------------------------ structure

	/** Gets the live discrete part; its values are the row weights. */
	@Override
	public Table getTable() {
		return this.table;
	}

	/** Gets all the variables (discrete, continuous head and tail) in one list sorted by time and variable. */
	@Override
	public VariableContextCollection getSortedVariables() {
		return this.sortedVariables;
	}

	/** Gets the sorted continuous head variables. */
	public VariableContextCollection getSortedContinuousHead() {
		return this.sortedContinuousHead;
	}

	/** Gets the sorted continuous tail variables. */
	public VariableContextCollection getSortedContinuousTail() {
		return this.sortedContinuousTail;
	}

	@Override
	public void timeShift(int delta) {
		this.table.timeShift(delta);
		this.sortedContinuousHead = new VariableContextCollection(this.sortedContinuousHead, Integer.valueOf(delta));
		this.sortedContinuousTail = new VariableContextCollection(this.sortedContinuousTail, Integer.valueOf(delta));
		buildSortedVariables();
	}

	@Override
	public boolean getLocked() {
		return this.locked;
	}

	@Override
	public void setLocked(boolean value) {
		this.locked = value;
	}

	/** A distribution is read only when it is locked or owned by a node. */
	@Override
	public boolean isReadOnly() {
		return this.locked || this.owner != null;
	}

	@Override
	public Node getOwner() {
		return this.owner;
	}

	/**
	 * Sets the node that owns this distribution (null when detached).
	 *
	 * @param node The owner.
	 */
	public void setOwner(Node node) {
		this.owner = node;
	}

	@Override
	public Distribution getOuter() {
		return null;
	}

	@Override
	public CLGaussian copy() {
		return new CLGaussian(this, null);
	}

	@Override
	public CLGaussian copy(Integer timeOffset) {
		return new CLGaussian(this, timeOffset);
	}

	// ------------------------------------------------------------------ moments

	private int headCount() {
		return this.sortedContinuousHead.size();
	}

	private int tailCount() {
		return this.sortedContinuousTail.size();
	}

	/** Gets the mean of head u in the specified row. */
	public double getMean(int row, int u) {
		return this.means[row * headCount() + u];
	}

	/** Sets the mean of head u in the specified row. */
	public void setMean(int row, int u, double value) {
		this.means[row * headCount() + u] = value;
	}

	/** Gets the covariance of heads u and v in the specified row. */
	public double getCovariance(int row, int u, int v) {
		int h = headCount();
		return this.covariances[(row * h + u) * h + v];
	}

	/** Sets the covariance of heads u and v (and of v and u) in the specified row. */
	public void setCovariance(int row, int u, int v, double value) {
		int h = headCount();
		this.covariances[(row * h + u) * h + v] = value;
		this.covariances[(row * h + v) * h + u] = value;
	}

	/** Gets the variance of head u in the specified row. */
	public double getVariance(int row, int u) {
		return getCovariance(row, u, u);
	}

	/** Sets the variance of head u in the specified row. */
	public void setVariance(int row, int u, double value) {
		setCovariance(row, u, u, value);
	}

	/** Gets the regression weight of head u on tail t in the specified row. */
	public double getWeight(int row, int u, int t) {
		return this.weights[(row * headCount() + u) * tailCount() + t];
	}

	/** Sets the regression weight of head u on tail t in the specified row. */
	public void setWeight(int row, int u, int t, double value) {
		this.weights[(row * headCount() + u) * tailCount() + t] = value;
	}

	/** Gets the mean of a head variable, over all rows (the mean of the mixture). */
	public double getMean(Variable variable) {
		return getMean(variable, null);
	}

	/** Gets the mean of a head variable at a time, over all rows (the mean of the mixture). */
	public double getMean(Variable variable, Integer time) {
		int u = headIndex(variable, time);
		double[] p = rowProbabilities();
		double mean = 0;
		for (int r = 0; r < p.length; r++) {
			mean += p[r] * getMean(r, u);
		}
		return mean;
	}

	/** Gets the variance of a head variable, over all rows (the variance of the mixture). */
	public double getVariance(Variable variable) {
		return getVariance(variable, null);
	}

	/** Gets the variance of a head variable at a time, over all rows (the variance of the mixture). */
	public double getVariance(Variable variable, Integer time) {
		int u = headIndex(variable, time);
		double[] p = rowProbabilities();
		double mean = 0;
		for (int r = 0; r < p.length; r++) {
			mean += p[r] * getMean(r, u);
		}
		double variance = 0;
		for (int r = 0; r < p.length; r++) {
			double d = getMean(r, u) - mean;
			variance += p[r] * (getVariance(r, u) + d * d);
		}
		return variance;
	}

	private int headIndex(Variable variable, Integer time) {
		int u = this.sortedContinuousHead.indexOf(variable, time);
		if (u < 0) {
			throw new IllegalArgumentException("Variable [" + variable.getName() + "] is not a continuous head variable of the distribution.");
		}
		return u;
	}

	/** The row weights scaled to sum to one (equal when they sum to zero). */
	private double[] rowProbabilities() {
		int rows = this.table.size();
		double[] p = new double[rows];
		double sum = 0;
		for (int r = 0; r < rows; r++) {
			p[r] = this.table.get(r);
			sum += p[r];
		}
		for (int r = 0; r < rows; r++) {
			p[r] = sum > 0 ? p[r] / sum : 1.0 / rows;
		}
		return p;
	}

	// ------------------------------------------------------------------ row moments

	/**
	 * The moments of one row: heads hv, tails tv, mean m, covariance s, regression weights w[head][tail].
	 * diag0 keeps the variances before any conditioning, the scale for zero-variance tests.
	 */
	private static final class Row {
		VariableContext[] hv;
		VariableContext[] tv;
		double[] m;
		double[][] s;
		double[][] w;
		double[] diag0;

		Row(VariableContext[] hv, VariableContext[] tv) {
			int n = hv.length;
			this.hv = hv;
			this.tv = tv;
			this.m = new double[n];
			this.s = new double[n][n];
			this.w = new double[n][tv.length];
			this.diag0 = new double[n];
		}

		int headIndex(VariableContext vc) {
			return indexOfContext(Arrays.asList(this.hv), vc);
		}

		int tailIndex(VariableContext vc) {
			return indexOfContext(Arrays.asList(this.tv), vc);
		}

		/** True when head k has (numerically) zero variance. */
		boolean degenerate(int k) {
			double v = this.s[k][k];
			return v <= 0 || v <= 1e-12 * Math.abs(this.diag0[k]);
		}

		/**
		 * Conditions on head k, which becomes the last tail: with c = s[.,k] / s[k,k],
		 * m' = m - c m_k, w' = w - c w_k, weight on k = c, s' = s - c s[k,.].
		 */
		Row conditionOn(int k) {
			int n = this.hv.length;
			int t = this.tv.length;
			VariableContext[] nh = new VariableContext[n - 1];
			VariableContext[] nt = Arrays.copyOf(this.tv, t + 1);
			nt[t] = this.hv[k];
			for (int i = 0, j = 0; i < n; i++) {
				if (i != k) {
					nh[j++] = this.hv[i];
				}
			}
			Row r = new Row(nh, nt);
			boolean zero = degenerate(k);
			double skk = this.s[k][k];
			for (int i = 0, a = 0; i < n; i++) {
				if (i == k) {
					continue;
				}
				double c = zero ? 0 : this.s[i][k] / skk;
				r.m[a] = this.m[i] - c * this.m[k];
				for (int x = 0; x < t; x++) {
					r.w[a][x] = this.w[i][x] - c * this.w[k][x];
				}
				r.w[a][t] = c;
				r.diag0[a] = this.diag0[i];
				for (int j = 0, b = 0; j < n; j++) {
					if (j == k) {
						continue;
					}
					r.s[a][b] = this.s[i][j] - c * this.s[k][j];
					b++;
				}
				a++;
			}
			symmetrize(r.s);
			return r;
		}

		/**
		 * Observes head k at value x (there must be no tails); returns the remaining heads
		 * conditioned on it and adds log N(x; m_k, s_kk) to logDensity[0].
		 */
		Row observe(int k, double x, double[] logDensity) {
			int n = this.hv.length;
			VariableContext[] nh = new VariableContext[n - 1];
			for (int i = 0, j = 0; i < n; i++) {
				if (i != k) {
					nh[j++] = this.hv[i];
				}
			}
			Row r = new Row(nh, this.tv);
			double d = x - this.m[k];
			boolean zero = degenerate(k);
			double skk = this.s[k][k];
			if (zero) {
				double tolerance = 1e-9 * Math.max(1.0, Math.max(Math.abs(x), Math.abs(this.m[k])));
				logDensity[0] = addLog(logDensity[0], Math.abs(d) <= tolerance ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY);
			} else {
				logDensity[0] = addLog(logDensity[0], -0.5 * (Math.log(2 * Math.PI * skk) + d * d / skk));
			}
			for (int i = 0, a = 0; i < n; i++) {
				if (i == k) {
					continue;
				}
				double c = zero ? 0 : this.s[i][k] / skk;
				r.m[a] = this.m[i] + c * d;
				r.w[a] = this.w[i].clone();
				r.diag0[a] = this.diag0[i];
				for (int j = 0, b = 0; j < n; j++) {
					if (j == k) {
						continue;
					}
					r.s[a][b] = this.s[i][j] - c * this.s[k][j];
					b++;
				}
				a++;
			}
			symmetrize(r.s);
			return r;
		}

		/** Keeps only the specified heads (integrates out the others). */
		Row select(int[] keep) {
			VariableContext[] nh = new VariableContext[keep.length];
			for (int i = 0; i < keep.length; i++) {
				nh[i] = this.hv[keep[i]];
			}
			Row r = new Row(nh, this.tv);
			for (int i = 0; i < keep.length; i++) {
				r.m[i] = this.m[keep[i]];
				r.w[i] = this.w[keep[i]].clone();
				r.diag0[i] = this.diag0[keep[i]];
				for (int j = 0; j < keep.length; j++) {
					r.s[i][j] = this.s[keep[i]][keep[j]];
				}
			}
			return r;
		}
	}

	/** Sums two log densities, where any -Infinity gives -Infinity. */
	private static double addLog(double a, double b) {
		if (a == Double.NEGATIVE_INFINITY || b == Double.NEGATIVE_INFINITY) {
			return Double.NEGATIVE_INFINITY;
		}
		return a + b;
	}

	private static void symmetrize(double[][] s) {
		for (int i = 0; i < s.length; i++) {
			for (int j = i + 1; j < s.length; j++) {
				double v = 0.5 * (s[i][j] + s[j][i]);
				s[i][j] = v;
				s[j][i] = v;
			}
		}
	}

	/** Reads one row into row moments over all heads and tails. */
	private Row getRow(int row) {
		int h = headCount();
		int t = tailCount();
		Row r = new Row(this.sortedContinuousHead.toArray(new VariableContext[h]), this.sortedContinuousTail.toArray(new VariableContext[t]));
		for (int u = 0; u < h; u++) {
			r.m[u] = getMean(row, u);
			for (int v = 0; v < h; v++) {
				r.s[u][v] = getCovariance(row, u, v);
			}
			for (int x = 0; x < t; x++) {
				r.w[u][x] = getWeight(row, u, x);
			}
			r.diag0[u] = r.s[u][u];
		}
		return r;
	}

	/** Writes row moments into a row, matching heads and tails by variable and time; unmatched tails are dropped. */
	private void putRow(int row, Row g) {
		int n = g.hv.length;
		int[] hi = new int[n];
		for (int i = 0; i < n; i++) {
			hi[i] = this.sortedContinuousHead.indexOf(g.hv[i], true);
		}
		int[] ti = new int[g.tv.length];
		for (int a = 0; a < ti.length; a++) {
			ti[a] = this.sortedContinuousTail.indexOf(g.tv[a], true);
		}
		for (int i = 0; i < n; i++) {
			if (hi[i] < 0) {
				continue;
			}
			setMean(row, hi[i], g.m[i]);
			for (int j = i; j < n; j++) {
				if (hi[j] >= 0) {
					setCovariance(row, hi[i], hi[j], g.s[i][j]);
				}
			}
			for (int a = 0; a < ti.length; a++) {
				if (ti[a] >= 0) {
					setWeight(row, hi[i], ti[a], g.w[i][a]);
				}
			}
		}
	}

	// ------------------------------------------------------------------ row maps

	/**
	 * For each row of target, the row of source with the same states of the variables both share;
	 * variables of target missing in source are ignored, variables of source missing in target stay at state 0.
	 */
	private static int[] rowMap(Table target, Table source) {
		VariableContextCollection tv = target.getSortedVariables();
		VariableContextCollection sv = source.getSortedVariables();
		int k = tv.size();
		int[] repeat = new int[k];
		int[] count = new int[k];
		int[] stride = new int[k];
		for (int i = 0; i < k; i++) {
			repeat[i] = target.stateRepeat(i);
			count[i] = target.stateCount(i);
			int j = sv.indexOf(tv.get(i), true);
			stride[i] = j < 0 ? 0 : source.stateRepeat(j);
		}
		int size = target.size();
		int[] map = new int[size];
		for (int r = 0; r < size; r++) {
			int s = 0;
			for (int i = 0; i < k; i++) {
				s += ((r / repeat[i]) % count[i]) * stride[i];
			}
			map[r] = s;
		}
		return map;
	}

	/** Treats a Table as a CLGaussian without continuous variables. */
	private static CLGaussian asGaussian(Distribution distribution) {
		if (distribution instanceof CLGaussian) {
			return (CLGaussian) distribution;
		}
		if (distribution instanceof Table) {
			Table t = (Table) distribution;
			CLGaussian g = new CLGaussian(t.getSortedVariables());
			t.copyTo(g.table);
			return g;
		}
		throw new UnsupportedOperationException("Distribution type not supported");
	}

	private static boolean containsContext(VariableContextCollection collection, VariableContext vc) {
		return collection.indexOf(vc, true) >= 0;
	}

	// ------------------------------------------------------------------ multiply

	/**
	 * Multiplies this distribution by another (a CLGaussian or a Table) and returns the product as a
	 * new CLGaussian. The discrete variables are joined and row weights multiplied. When the head
	 * variables of one factor are (some of) the tail variables of the other, e.g. P(X) * P(Y|X), the
	 * result is the joint P(X,Y); heads of both factors are heads of the product. Factors whose heads
	 * overlap are combined as Gaussian potentials, which is only defined when no continuous tail remains.
	 *
	 * @param other The distribution to multiply by.
	 * @return The product.
	 * @throws MultiplicationUndefinedException when the product is not a CLGaussian.
	 */
	@Override
	public CLGaussian multiply(Distribution other) {
		CLGaussian g1 = this;
		CLGaussian g2 = asGaussian(other);

		// the variables of the product
		List<VariableContext> contexts = new ArrayList<VariableContext>();
		addUnion(contexts, g1.table.getSortedVariables(), g2.table.getSortedVariables());
		addUnion(contexts, g1.sortedContinuousHead, g2.sortedContinuousHead);
		for (VariableContext vc : g1.sortedContinuousTail) {
			if (indexOfContext(contexts, vc) < 0) {
				contexts.add(new VariableContext(vc.getVariable(), vc.getTime(), HeadTail.TAIL));
			}
		}
		for (VariableContext vc : g2.sortedContinuousTail) {
			if (indexOfContext(contexts, vc) < 0) {
				contexts.add(new VariableContext(vc.getVariable(), vc.getTime(), HeadTail.TAIL));
			}
		}
		CLGaussian result = new CLGaussian(contexts);

		boolean headsOverlap = false;
		for (VariableContext vc : g1.sortedContinuousHead) {
			if (containsContext(g2.sortedContinuousHead, vc)) {
				headsOverlap = true;
			}
		}
		boolean oneFeedsTwo = false;
		for (VariableContext vc : g1.sortedContinuousHead) {
			if (containsContext(g2.sortedContinuousTail, vc)) {
				oneFeedsTwo = true;
			}
		}
		boolean twoFeedsOne = false;
		for (VariableContext vc : g2.sortedContinuousHead) {
			if (containsContext(g1.sortedContinuousTail, vc)) {
				twoFeedsOne = true;
			}
		}

		int[] map1 = rowMap(result.table, g1.table);
		int[] map2 = rowMap(result.table, g2.table);
		int rows = result.table.size();

		if (!headsOverlap && !(oneFeedsTwo && twoFeedsOne)) {
			// recursive combination: the factor whose heads feed the other comes first
			CLGaussian first = twoFeedsOne ? g2 : g1;
			CLGaussian second = twoFeedsOne ? g1 : g2;
			int[] firstMap = twoFeedsOne ? map2 : map1;
			int[] secondMap = twoFeedsOne ? map1 : map2;
			for (int r = 0; r < rows; r++) {
				result.table.set(r, g1.table.get(map1[r]) * g2.table.get(map2[r]));
				result.putRow(r, combine(first.getRow(firstMap[r]), second.getRow(secondMap[r])));
			}
		} else {
			if (result.tailCount() > 0) {
				throw new MultiplicationUndefinedException("The product of distributions with shared head variables is undefined when continuous tail variables remain.");
			}
			for (int r = 0; r < rows; r++) {
				double logWeight = result.canonicalProduct(r, g1, map1[r], g2, map2[r]);
				result.table.set(r, Math.exp(logWeight));
			}
		}
		return result;
	}

	/** Adds the contexts of a and b (once each); a context is a head when it is a head in either. */
	private static void addUnion(List<VariableContext> contexts, VariableContextCollection a, VariableContextCollection b) {
		for (VariableContext vc : a) {
			HeadTail ht = vc.getHeadTail();
			int j = b.indexOf(vc, true);
			if (j >= 0 && b.get(j).getHeadTail() == HeadTail.HEAD) {
				ht = HeadTail.HEAD;
			}
			contexts.add(new VariableContext(vc.getVariable(), vc.getTime(), ht));
		}
		for (VariableContext vc : b) {
			if (a.indexOf(vc, true) < 0) {
				contexts.add(new VariableContext(vc.getVariable(), vc.getTime(), vc.getHeadTail()));
			}
		}
	}

	/**
	 * Joins g1 = N(X; m1 + W1 t, S1) and g2 = N(Y; m2 + B x + W2 t, S2), where B holds the weights of
	 * g2 on the heads X of g1. The joint has mean(Y) = m2 + B m1, weights(Y) = W2 + B W1,
	 * cov(X,Y) = S1 B', cov(Y) = S2 + B S1 B'.
	 */
	private static Row combine(Row g1, Row g2) {
		int n1 = g1.hv.length;
		int n2 = g2.hv.length;
		// tails of the joint: tails of g1, then tails of g2 that are not heads of g1
		List<VariableContext> tails = new ArrayList<VariableContext>(Arrays.asList(g1.tv));
		int[] fromHead = new int[g2.tv.length];
		for (int b = 0; b < g2.tv.length; b++) {
			fromHead[b] = g1.headIndex(g2.tv[b]);
			if (fromHead[b] < 0 && indexOfContext(tails, g2.tv[b]) < 0) {
				tails.add(g2.tv[b]);
			}
		}
		VariableContext[] hv = new VariableContext[n1 + n2];
		System.arraycopy(g1.hv, 0, hv, 0, n1);
		System.arraycopy(g2.hv, 0, hv, n1, n2);
		Row r = new Row(hv, tails.toArray(new VariableContext[tails.size()]));
		int t = r.tv.length;
		int[] tail1 = new int[g1.tv.length];
		for (int a = 0; a < tail1.length; a++) {
			tail1[a] = a;
		}
		int[] tail2 = new int[g2.tv.length];
		for (int b = 0; b < tail2.length; b++) {
			tail2[b] = fromHead[b] >= 0 ? -1 : indexOfContext(tails, g2.tv[b]);
		}

		// B[j][i]: weight of head j of g2 on head i of g1
		double[][] bw = new double[n2][n1];
		for (int j = 0; j < n2; j++) {
			for (int b = 0; b < g2.tv.length; b++) {
				if (fromHead[b] >= 0) {
					bw[j][fromHead[b]] += g2.w[j][b];
				}
			}
		}
		// S1 B'
		double[][] s1bt = new double[n1][n2];
		for (int i = 0; i < n1; i++) {
			for (int j = 0; j < n2; j++) {
				double sum = 0;
				for (int k = 0; k < n1; k++) {
					sum += g1.s[i][k] * bw[j][k];
				}
				s1bt[i][j] = sum;
			}
		}
		for (int i = 0; i < n1; i++) {
			r.m[i] = g1.m[i];
			for (int k = 0; k < n1; k++) {
				r.s[i][k] = g1.s[i][k];
			}
			for (int j = 0; j < n2; j++) {
				r.s[i][n1 + j] = s1bt[i][j];
				r.s[n1 + j][i] = s1bt[i][j];
			}
			for (int a = 0; a < tail1.length; a++) {
				r.w[i][tail1[a]] = g1.w[i][a];
			}
			r.diag0[i] = g1.s[i][i];
		}
		for (int j = 0; j < n2; j++) {
			double mean = g2.m[j];
			for (int i = 0; i < n1; i++) {
				mean += bw[j][i] * g1.m[i];
			}
			r.m[n1 + j] = mean;
			for (int b = 0; b < tail2.length; b++) {
				if (tail2[b] >= 0) {
					r.w[n1 + j][tail2[b]] += g2.w[j][b];
				}
			}
			for (int i = 0; i < n1; i++) {
				if (bw[j][i] != 0) {
					for (int a = 0; a < tail1.length; a++) {
						r.w[n1 + j][tail1[a]] += bw[j][i] * g1.w[i][a];
					}
				}
			}
			for (int j2 = 0; j2 < n2; j2++) {
				double sum = g2.s[j][j2];
				for (int i = 0; i < n1; i++) {
					sum += bw[j][i] * s1bt[i][j2];
				}
				r.s[n1 + j][n1 + j2] = sum;
			}
			r.diag0[n1 + j] = r.s[n1 + j][n1 + j];
		}
		symmetrize(r.s);
		if (t != r.tv.length) {
			throw new IllegalStateException();
		}
		return r;
	}

	/**
	 * Sets row r of this (which has no continuous tails) to the product of two Gaussian potentials
	 * in canonical form: each factor w N(h; m + W t, S) gives K = A' S^-1 A, h = A' S^-1 m and
	 * g = log w - m' S^-1 m / 2 - log|2 pi S| / 2, with A x = x_head - W x_tail. The sums K, h, g give
	 * the covariance K^-1, the mean K^-1 h and the log weight g + h' K^-1 h / 2 + log|2 pi K^-1| / 2.
	 *
	 * @return The log weight of the row.
	 */
	private double canonicalProduct(int r, CLGaussian g1, int row1, CLGaussian g2, int row2) {
		int n = headCount();
		double[][] k = new double[n][n];
		double[] h = new double[n];
		double g = addCanonical(k, h, g1, row1) + addCanonical(k, h, g2, row2);
		if (n == 0) {
			return g;
		}
		double[][] l = cholesky(k);
		if (l == null) {
			throw new NotSpdException("The product of the Gaussian distributions is not positive definite.");
		}
		double[][] cov = choleskyInverse(l);
		double[] mean = new double[n];
		double hm = 0;
		for (int i = 0; i < n; i++) {
			double sum = 0;
			for (int j = 0; j < n; j++) {
				sum += cov[i][j] * h[j];
			}
			mean[i] = sum;
			hm += h[i] * sum;
		}
		for (int i = 0; i < n; i++) {
			setMean(r, i, mean[i]);
			for (int j = i; j < n; j++) {
				setCovariance(r, i, j, 0.5 * (cov[i][j] + cov[j][i]));
			}
		}
		if (g == Double.NEGATIVE_INFINITY) {
			return g;
		}
		return g + 0.5 * hm + 0.5 * n * Math.log(2 * Math.PI) - 0.5 * logDeterminant(l);
	}

	/** Adds the canonical form of one row of factor f to k and h (in the head order of this); returns its g. */
	private double addCanonical(double[][] k, double[] h, CLGaussian f, int row) {
		double w = f.table.get(row);
		double logW = Math.log(w);
		int nf = f.headCount();
		if (nf == 0) {
			return logW;
		}
		Row gr = f.getRow(row);
		int n = headCount();
		// A: nf x n, A x = x_head - W x_tail
		double[][] a = new double[nf][n];
		for (int i = 0; i < nf; i++) {
			a[i][this.sortedContinuousHead.indexOf(gr.hv[i], true)] += 1;
			for (int x = 0; x < gr.tv.length; x++) {
				int j = this.sortedContinuousHead.indexOf(gr.tv[x], true);
				a[i][j] -= gr.w[i][x];
			}
		}
		double[][] l = cholesky(gr.s);
		if (l == null) {
			throw new NotSpdException();
		}
		double[][] p = choleskyInverse(l);
		// P A and P m
		double[][] pa = new double[nf][n];
		double[] pm = new double[nf];
		double mpm = 0;
		for (int i = 0; i < nf; i++) {
			for (int j = 0; j < n; j++) {
				double sum = 0;
				for (int q = 0; q < nf; q++) {
					sum += p[i][q] * a[q][j];
				}
				pa[i][j] = sum;
			}
			double sum = 0;
			for (int q = 0; q < nf; q++) {
				sum += p[i][q] * gr.m[q];
			}
			pm[i] = sum;
			mpm += gr.m[i] * sum;
		}
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				double sum = 0;
				for (int q = 0; q < nf; q++) {
					sum += a[q][i] * pa[q][j];
				}
				k[i][j] += sum;
			}
			double sum = 0;
			for (int q = 0; q < nf; q++) {
				sum += a[q][i] * pm[q];
			}
			h[i] += sum;
		}
		return logW - 0.5 * mpm - 0.5 * (nf * Math.log(2 * Math.PI) + logDeterminant(l));
	}

	// ------------------------------------------------------------------ divide

	/**
	 * Divides this distribution (e.g. a joint P(X,Y|T)) by another (e.g. the marginal P(Y|T)) and
	 * returns the conditional P(X|Y,T) as a new CLGaussian. The continuous heads of the divisor
	 * become tails of the result: each row of this is conditioned on them
	 * (mean m_X - K m_Y, weights W_X - K W_Y on T and K on Y, covariance S_XX - K S_YX with
	 * K = S_XY S_YY^-1). Discrete variables that are heads in the divisor become tails, and row
	 * weights are divided (0 where the divisor is 0). The divisor may be a Table.
	 *
	 * @param other The divisor.
	 * @return The quotient.
	 */
	@Override
	public CLGaussian divide(Distribution other) {
		CLGaussian small = asGaussian(other);
		List<VariableContext> contexts = new ArrayList<VariableContext>();
		VariableContextCollection discrete = this.table.getSortedVariables();
		VariableContextCollection smallDiscrete = small.table.getSortedVariables();
		for (VariableContext vc : discrete) {
			int j = smallDiscrete.indexOf(vc, true);
			HeadTail ht = j >= 0 && smallDiscrete.get(j).getHeadTail() == HeadTail.HEAD ? HeadTail.TAIL : vc.getHeadTail();
			contexts.add(new VariableContext(vc.getVariable(), vc.getTime(), ht));
		}
		for (VariableContext vc : smallDiscrete) {
			if (discrete.indexOf(vc, true) < 0) {
				contexts.add(new VariableContext(vc.getVariable(), vc.getTime(), HeadTail.TAIL));
			}
		}
		List<Integer> conditioned = new ArrayList<Integer>();
		for (int u = 0; u < headCount(); u++) {
			VariableContext vc = this.sortedContinuousHead.get(u);
			boolean onDivisor = containsContext(small.sortedContinuousHead, vc);
			if (onDivisor) {
				conditioned.add(Integer.valueOf(u));
			}
			contexts.add(new VariableContext(vc.getVariable(), vc.getTime(), onDivisor ? HeadTail.TAIL : HeadTail.HEAD));
		}
		for (VariableContext vc : this.sortedContinuousTail) {
			contexts.add(new VariableContext(vc.getVariable(), vc.getTime(), HeadTail.TAIL));
		}
		CLGaussian result = new CLGaussian(contexts);
		int[] mapThis = rowMap(result.table, this.table);
		int[] mapSmall = rowMap(result.table, small.table);
		int rows = result.table.size();
		for (int r = 0; r < rows; r++) {
			double numerator = this.table.get(mapThis[r]);
			double denominator = small.table.get(mapSmall[r]);
			result.table.set(r, denominator == 0 ? 0 : numerator / denominator);
			Row g = getRow(mapThis[r]);
			for (Integer u : conditioned) {
				g = g.conditionOn(g.headIndex(this.sortedContinuousHead.get(u.intValue())));
			}
			result.putRow(r, g);
		}
		return result;
	}

	// ------------------------------------------------------------------ marginalize

	/**
	 * Fills this distribution with the marginal of source over the variables of this.
	 *
	 * @param source The distribution to marginalize.
	 */
	@Override
	public void marginalize(Distribution source) {
		marginalize(source, PropagationMethod.SUM);
	}

	/**
	 * Fills this distribution with the marginal of source (a CLGaussian or a Table) over the
	 * variables of this. Continuous heads of source missing here are integrated out (their rows
	 * and columns dropped). Discrete variables of source missing here are summed out: with
	 * {@link PropagationMethod#SUM} the weight is the sum and the Gaussians are collapsed by moment
	 * matching (weighted mean, weighted regression weights, and covariance = weighted mean of
	 * S_i + (m_i - m)(m_i - m)'); with {@link PropagationMethod#MAX} the weight is the maximum
	 * and the Gaussian is that of the row with the maximum weight. Tails of this missing in source
	 * get zero weights.
	 *
	 * @param source The distribution to marginalize.
	 * @param method The propagation method.
	 */
	@Override
	public void marginalize(Distribution source, PropagationMethod method) {
		CLGaussian big = asGaussian(source);
		int h = headCount();
		int t = tailCount();
		int[] headInBig = new int[h];
		for (int u = 0; u < h; u++) {
			headInBig[u] = big.sortedContinuousHead.indexOf(this.sortedContinuousHead.get(u), true);
			if (headInBig[u] < 0) {
				throw new IllegalArgumentException("Continuous head variable [" + this.sortedContinuousHead.get(u).getVariable().getName() + "] is not a head variable of the distribution to marginalize.");
			}
		}
		int[] tailInBig = new int[t];
		for (int x = 0; x < t; x++) {
			tailInBig[x] = big.sortedContinuousTail.indexOf(this.sortedContinuousTail.get(x), true);
		}

		// the row of this for each row of big (discrete variables only here at state 0),
		// and for each row of this the row holding its shared states
		int rows = this.table.size();
		int bigRows = big.table.size();
		int[] target = rowMap(big.table, this.table);
		int[] base = baseRows(this.table, big.table);

		boolean max = method == PropagationMethod.MAX;
		double[] weight = new double[rows];
		int[] count = new int[rows];
		int[] best = new int[rows];
		Arrays.fill(best, -1);
		for (int r = 0; r < bigRows; r++) {
			int s = target[r];
			double w = big.table.get(r);
			if (max) {
				if (best[s] < 0 || w > weight[s]) {
					weight[s] = w;
					best[s] = r;
				}
			} else {
				weight[s] += w;
			}
			count[s]++;
		}

		double[][] mean = new double[rows][h];
		double[][][] cov = new double[rows][h][h];
		double[][][] reg = new double[rows][h][t];
		if (max) {
			for (int s = 0; s < rows; s++) {
				if (best[s] >= 0) {
					addComponent(big, best[s], 1.0, headInBig, tailInBig, mean[s], reg[s]);
				}
			}
		} else {
			// weighted means and regression weights; equal shares where the weights sum to zero
			for (int r = 0; r < bigRows; r++) {
				int s = target[r];
				addComponent(big, r, share(big.table.get(r), weight[s], count[s]), headInBig, tailInBig, mean[s], reg[s]);
			}
		}
		for (int r = 0; r < bigRows; r++) {
			int s = target[r];
			double p = max ? (best[s] == r ? 1.0 : 0.0) : share(big.table.get(r), weight[s], count[s]);
			if (p == 0) {
				continue;
			}
			for (int u = 0; u < h; u++) {
				double du = big.getMean(r, headInBig[u]) - mean[s][u];
				for (int v = 0; v < h; v++) {
					double dv = big.getMean(r, headInBig[v]) - mean[s][v];
					cov[s][u][v] += p * (big.getCovariance(r, headInBig[u], headInBig[v]) + du * dv);
				}
			}
		}

		for (int s = 0; s < rows; s++) {
			int b = base[s];
			this.table.set(s, weight[b]);
			for (int u = 0; u < h; u++) {
				setMean(s, u, mean[b][u]);
				for (int v = u; v < h; v++) {
					setCovariance(s, u, v, 0.5 * (cov[b][u][v] + cov[b][v][u]));
				}
				for (int x = 0; x < t; x++) {
					setWeight(s, u, x, reg[b][u][x]);
				}
			}
		}
	}

	/** The share of a component of weight w in a group of count components summing to total. */
	private static double share(double w, double total, int count) {
		return total != 0 ? w / total : 1.0 / count;
	}

	private static void addComponent(CLGaussian big, int r, double p, int[] headInBig, int[] tailInBig, double[] mean, double[][] reg) {
		if (p == 0) {
			return;
		}
		for (int u = 0; u < headInBig.length; u++) {
			mean[u] += p * big.getMean(r, headInBig[u]);
			for (int x = 0; x < tailInBig.length; x++) {
				if (tailInBig[x] >= 0) {
					reg[u][x] += p * big.getWeight(r, headInBig[u], tailInBig[x]);
				}
			}
		}
	}

	/** For each row of table, the row with the same states of the variables shared with other and state 0 elsewhere. */
	private static int[] baseRows(Table table, Table other) {
		VariableContextCollection tv = table.getSortedVariables();
		VariableContextCollection ov = other.getSortedVariables();
		int k = tv.size();
		int size = table.size();
		int[] base = new int[size];
		for (int r = 0; r < size; r++) {
			int b = 0;
			for (int i = 0; i < k; i++) {
				if (ov.indexOf(tv.get(i), true) >= 0) {
					int repeat = table.stateRepeat(i);
					b += ((r / repeat) % table.stateCount(i)) * repeat;
				}
			}
			base[r] = b;
		}
		return base;
	}

	// ------------------------------------------------------------------ instantiation

	/**
	 * Instantiates continuous tail variables: mean += W[., t] * value for each observed tail t,
	 * which is then removed.
	 *
	 * @param values One value per sorted tail variable, null where not observed.
	 * @return The instantiated distribution.
	 */
	public CLGaussian instantiateTails(Double[] values) {
		List<VariableContext> contexts = new ArrayList<VariableContext>(this.table.getSortedVariables());
		contexts.addAll(this.sortedContinuousHead);
		for (int x = 0; x < tailCount(); x++) {
			if (values[x] == null) {
				contexts.add(this.sortedContinuousTail.get(x));
			}
		}
		CLGaussian result = new CLGaussian(contexts);
		this.table.copyTo(result.table);
		int h = headCount();
		for (int r = 0; r < this.table.size(); r++) {
			for (int u = 0; u < h; u++) {
				double mean = getMean(r, u);
				for (int x = 0, y = 0; x < tailCount(); x++) {
					if (values[x] != null) {
						mean += getWeight(r, u, x) * values[x].doubleValue();
					} else {
						result.setWeight(r, u, y++, getWeight(r, u, x));
					}
				}
				result.setMean(r, u, mean);
				for (int v = u; v < h; v++) {
					result.setCovariance(r, u, v, getCovariance(r, u, v));
				}
			}
		}
		return result;
	}

	/**
	 * Instantiates discrete variables: keeps the rows matching the observed states and drops
	 * the observed variables.
	 *
	 * @param states One state per sorted discrete variable, null where not observed.
	 * @return The instantiated distribution.
	 */
	@SuppressWarnings("unchecked")
	public CLGaussian instantiateDiscrete(Integer[] states) {
		VariableContextCollection discrete = this.table.getSortedVariables();
		List<VariableContext> contexts = new ArrayList<VariableContext>();
		int[] shape = new int[discrete.size()];
		for (int i = 0; i < discrete.size(); i++) {
			shape[i] = this.table.stateCount(i);
			if (states[i] == null) {
				contexts.add(discrete.get(i));
			}
		}
		contexts.addAll(this.sortedContinuousHead);
		contexts.addAll(this.sortedContinuousTail);
		CLGaussian result = new CLGaussian(contexts);
		new IntStridedView(shape, states).forEachIndex(new CLGaussianClosure2(this, result));
		return result;
	}

	/**
	 * Instantiates all continuous head variables (there must be no continuous tails).
	 *
	 * @param values One value per sorted head variable.
	 * @param logOut Receives log N(values; mean_r, covariance_r) for each row r.
	 * @return A table over the discrete variables holding weight_r * density_r.
	 */
	public Table instantiateHead(double[] values, double[] logOut) {
		checkNoTails();
		Table result = new Table(this.table);
		int h = headCount();
		for (int r = 0; r < this.table.size(); r++) {
			double[] log = new double[1];
			Row g = getRow(r);
			for (int u = 0; u < h; u++) {
				g = g.observe(0, values[u], log);
			}
			if (logOut != null) {
				logOut[r] = log[0];
			}
			result.set(r, potential(this.table.get(r), log[0]));
		}
		return result;
	}

	/**
	 * Instantiates some continuous head variables (there must be no continuous tails). The
	 * remaining heads are conditioned on the observed ones.
	 *
	 * @param values One value per sorted head variable, null where not observed.
	 * @param logOut Receives the log density of the observed heads for each row.
	 * @return A CLGaussian over the remaining heads, or a Table when all heads are observed;
	 *         its row weights are weight_r * density_r.
	 */
	public Distribution instantiateHeads(Double[] values, double[] logOut) {
		int h = headCount();
		int observed = 0;
		for (int u = 0; u < h; u++) {
			if (values[u] != null) {
				observed++;
			}
		}
		if (observed == h && h > 0) {
			double[] all = new double[h];
			for (int u = 0; u < h; u++) {
				all[u] = values[u].doubleValue();
			}
			return instantiateHead(all, logOut);
		}
		if (observed > 0) {
			checkNoTails();
		}
		List<VariableContext> contexts = new ArrayList<VariableContext>(this.table.getSortedVariables());
		for (int u = 0; u < h; u++) {
			if (values[u] == null) {
				contexts.add(this.sortedContinuousHead.get(u));
			}
		}
		contexts.addAll(this.sortedContinuousTail);
		CLGaussian result = new CLGaussian(contexts);
		for (int r = 0; r < this.table.size(); r++) {
			double[] log = new double[1];
			Row g = getRow(r);
			for (int u = 0; u < h; u++) {
				if (values[u] != null) {
					g = g.observe(g.headIndex(this.sortedContinuousHead.get(u)), values[u].doubleValue(), log);
				}
			}
			if (logOut != null) {
				logOut[r] = log[0];
			}
			result.table.set(r, potential(this.table.get(r), log[0]));
			result.putRow(r, g);
		}
		return result;
	}

	/**
	 * Instantiates one continuous head variable (there must be no continuous tails).
	 *
	 * @param variable The head variable.
	 * @param value Its value.
	 * @param time Its time (as in the distribution), or null.
	 * @param logOut Receives the log density of the value for each row.
	 * @return A CLGaussian over the remaining heads, with row weights weight_r * density_r.
	 */
	public CLGaussian instantiateHead(Variable variable, double value, Integer time, double[] logOut) {
		int k = headIndex(variable, time);
		Double[] values = new Double[headCount()];
		values[k] = Double.valueOf(value);
		if (headCount() == 1) {
			// keep a CLGaussian (over the discrete variables only)
			checkNoTails();
			List<VariableContext> contexts = new ArrayList<VariableContext>(this.table.getSortedVariables());
			CLGaussian result = new CLGaussian(contexts);
			Table t = instantiateHead(new double[] { value }, logOut);
			t.copyTo(result.table);
			return result;
		}
		return (CLGaussian) instantiateHeads(values, logOut);
	}

	/**
	 * Instantiates one variable: a continuous tail, a continuous head (the weights are multiplied
	 * by its density) or a discrete variable (the value is the state index).
	 *
	 * @param variable The variable.
	 * @param value The value.
	 * @param time Its time (as in the distribution), or null.
	 * @return The instantiated distribution.
	 */
	public CLGaussian instantiate(Variable variable, double value, Integer time) {
		int x = this.sortedContinuousTail.indexOf(variable, time);
		if (x >= 0) {
			Double[] values = new Double[tailCount()];
			values[x] = Double.valueOf(value);
			return instantiateTails(values);
		}
		if (this.sortedContinuousHead.indexOf(variable, time) >= 0) {
			return instantiateHead(variable, value, time, null);
		}
		int d = this.table.getSortedVariables().indexOf(variable, time);
		if (d >= 0) {
			Integer[] states = new Integer[this.table.getSortedVariables().size()];
			states[d] = Integer.valueOf((int) value);
			return instantiateDiscrete(states);
		}
		throw new IllegalArgumentException("Variable [" + variable.getName() + "] is not in the distribution.");
	}

	/**
	 * Instantiates the variables with values: discrete variables (state index), then continuous
	 * tails, then continuous heads (the weights are multiplied by their densities).
	 *
	 * @param values One value per variable of {@link #getSortedVariables()}, null where not observed.
	 * @return The instantiated distribution.
	 */
	@Override
	public Distribution instantiate(Double[] values) {
		int d = this.table.getSortedVariables().size();
		int h = headCount();
		int t = tailCount();
		Double[] discreteValues = new Double[d];
		Double[] heads = new Double[h];
		Double[] tails = new Double[t];
		for (int i = 0; i < values.length; i++) {
			VariableContext vc = this.sortedVariables.get(i);
			int k;
			if ((k = this.table.getSortedVariables().indexOf(vc, true)) >= 0) {
				discreteValues[k] = values[i];
			} else if ((k = this.sortedContinuousHead.indexOf(vc, true)) >= 0) {
				heads[k] = values[i];
			} else {
				tails[this.sortedContinuousTail.indexOf(vc, true)] = values[i];
			}
		}
		CLGaussian result = this;
		Integer[] states = null;
		for (int i = 0; i < d; i++) {
			if (discreteValues[i] != null) {
				if (states == null) {
					states = new Integer[d];
				}
				states[i] = Integer.valueOf(discreteValues[i].intValue());
			}
		}
		if (states != null) {
			result = result.instantiateDiscrete(states);
		}
		if (anyValue(tails)) {
			result = result.instantiateTails(tails);
		}
		if (anyValue(heads)) {
			return result.instantiateHeads(heads, null);
		}
		return result == this ? copy() : result;
	}

	private static boolean anyValue(Double[] values) {
		for (Double v : values) {
			if (v != null) {
				return true;
			}
		}
		return false;
	}

	private static double potential(double weight, double logDensity) {
		if (weight == 0) {
			return 0;
		}
		return weight * Math.exp(logDensity);
	}

	private void checkNoTails() {
		if (tailCount() > 0) {
			throw new UnsupportedOperationException("Continuous head variables can only be instantiated when there are no continuous tail variables.");
		}
	}

	// ------------------------------------------------------------------ linear algebra

	/** The lower Cholesky factor of a symmetric matrix, or null when it is not positive definite. */
	private static double[][] cholesky(double[][] a) {
		int n = a.length;
		double[][] l = new double[n][n];
		for (int i = 0; i < n; i++) {
			for (int j = 0; j <= i; j++) {
				double sum = a[i][j];
				for (int k = 0; k < j; k++) {
					sum -= l[i][k] * l[j][k];
				}
				if (i == j) {
					if (!(sum > 0)) {
						return null;
					}
					l[i][i] = Math.sqrt(sum);
				} else {
					l[i][j] = sum / l[j][j];
				}
			}
		}
		return l;
	}

	/** The inverse of L L' from its Cholesky factor L. */
	private static double[][] choleskyInverse(double[][] l) {
		int n = l.length;
		// inverse of L (lower triangular)
		double[][] li = new double[n][n];
		for (int i = 0; i < n; i++) {
			li[i][i] = 1.0 / l[i][i];
			for (int j = 0; j < i; j++) {
				double sum = 0;
				for (int k = j; k < i; k++) {
					sum -= l[i][k] * li[k][j];
				}
				li[i][j] = sum / l[i][i];
			}
		}
		// (L L')^-1 = L^-T L^-1
		double[][] inv = new double[n][n];
		for (int i = 0; i < n; i++) {
			for (int j = 0; j <= i; j++) {
				double sum = 0;
				for (int k = i; k < n; k++) {
					sum += li[k][i] * li[k][j];
				}
				inv[i][j] = sum;
				inv[j][i] = sum;
			}
		}
		return inv;
	}

	/** log |L L'| from the Cholesky factor L. */
	private static double logDeterminant(double[][] l) {
		double sum = 0;
		for (int i = 0; i < l.length; i++) {
			sum += Math.log(l[i][i]);
		}
		return 2 * sum;
	}
}
