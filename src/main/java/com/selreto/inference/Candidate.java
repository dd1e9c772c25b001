/*
 * Keeps scores for one elimination candidate known by its node index: a count and sum of added
 * fill values, a running sum of logarithms of state counts (the weight), and level, delayed and
 * visited flags. compare orders two candidates by these fields. Every
 * update that changes state calls the callback, if set, with the node index. Values are removed
 * by passing back what was added, and removal checks that the count and sums have not dropped
 * below zero.
 */
package com.selreto.inference;

final class Candidate {

	/**
	 * Used in place of Math.log for arguments up to logTableLimit; it has 101 entries, indices 0
	 * to 100, and index 0 holds negative infinity.
	 */
	private static final double[] logTable = {Double.NEGATIVE_INFINITY, 0.0, 0.6931471805599453, 1.0986122886681098,
			1.3862943611198906, 1.6094379124341003, 1.791759469228055, 1.9459101490553132, 2.0794415416798357,
			2.1972245773362196, 2.302585092994046, 2.3978952727983707, 2.4849066497880004, 2.5649493574615367,
			2.6390573296152584, 2.70805020110221, 2.772588722239781, 2.833213344056216, 2.8903717578961645,
			2.9444389791664403, 2.995732273553991, 3.044522437723423, 3.091042453358316, 3.1354942159291497,
			3.1780538303479458, 3.2188758248682006, 3.258096538021482, 3.295836866004329, 3.332204510175204,
			3.367295829986474, 3.4011973816621555, 3.4339872044851463, 3.4657359027997265, 3.4965075614664802,
			3.5263605246161616, 3.5553480614894135, 3.58351893845611, 3.6109179126442243, 3.6375861597263857,
			3.6635616461296463, 3.6888794541139363, 3.713572066704308, 3.7376696182833684, 3.7612001156935624,
			3.784189633918261, 3.8066624897703196, 3.828641396489095, 3.8501476017100584, 3.871201010907891,
			3.8918202981106265, 3.912023005428146, 3.9318256327243257, 3.9512437185814275, 3.970291913552122,
			3.9889840465642745, 4.007333185232471, 4.02535169073515, 4.04305126783455, 4.060443010546419,
			4.07753744390572, 4.0943445622221, 4.110873864173311, 4.127134385045092, 4.143134726391533,
			4.1588830833596715, 4.174387269895637, 4.189654742026425, 4.204692619390966, 4.219507705176107,
			4.23410650459726, 4.248495242049359, 4.2626798770413155, 4.276666119016055, 4.290459441148391,
			4.30406509320417, 4.31748811353631, 4.330733340286331, 4.343805421853684, 4.356708826689592,
			4.3694478524670215, 4.382026634673881, 4.394449154672439, 4.406719247264253, 4.418840607796598,
			4.430816798843313, 4.442651256490317, 4.454347296253507, 4.465908118654584, 4.477336814478207,
			4.48863636973214, 4.499809670330265, 4.51085950651685, 4.5217885770490405, 4.532599493153256,
			4.543294782270004, 4.553876891600541, 4.564348191467836, 4.574710978503383, 4.584967478670572,
			4.59511985013459, 4.605170185988092};
	private static final int logTableLimit;

	static {
		// Arguments above this limit fall back to Math.log; it equals the last index of logTable,
		// so every smaller argument has an entry.
		logTableLimit = 100;
		Math.log(1024.0);
	}

	private int count = 0;

	private double sum = 0;

	private double logSum = 0;

	/**
	 * delayed sets the delayed flag; visited starts false and all tallies start at zero.
	 */
	public Candidate(int id, int level, boolean delayed) {
		this.id = id;
		this.level = level;
		this.delayed = delayed;
	}

	/**
	 * Lowest first: smaller level, then not delayed before delayed, then among two delayed
	 * candidates unvisited before visited, then zero count before non-zero, then smaller sum, then
	 * smaller logSum; two delayed unvisited candidates at level 1 with counts 0 and 3 compare as -1
	 * whatever their sums.
	 */
	public static int compare(Candidate x, Candidate y) {
		int cmp;

		if ((cmp = Integer.compare(x.level,y.level)) != 0)
		{
			return cmp;
		}

		if (!x.delayed && y.delayed) {
			return -1;
		}

		if (x.delayed && !y.delayed) {
			return 1;
		}

		if (x.delayed && y.delayed) {
			if (!x.visited && y.visited) {
				return -1;
			}
			if (x.visited && !y.visited) {
				return 1;
			}
		}

		if (x.count == 0 && y.count > 0) {
			return -1;
		}
		if (x.count > 0 && y.count == 0) {
			return +1;
		}

		if ((cmp = Double.compare(x.sum,y.sum)) != 0) { return cmp; }
		if ((cmp = Double.compare(x.logSum,y.logSum)) != 0) { return cmp; }

		return 0; /* these two candidates look identical */
	}

	private Callback<Integer> listener;

	public final int getNode() {
		return id;
	}

	private int id;

	public final boolean isDelayed() {
		return delayed;
	}

	private boolean delayed;

	public final void setDelayed(boolean value) {
		// Only clearing is supported; returning early on a repeat call means the callback hears
		// about it only once.
		if (!delayed) {
			return;
		}

		delayed = false;
		if (listener != null) {

			listener.invoke(id);
		}
	}

	public final void setVisited(boolean value) {
		// Only setting is supported, with the same one-time rule: only the first call sets visited
		// and notifies.
		if (visited) {
			return;
		}

		visited = true;
		if (listener != null) {

			listener.invoke(id);
		}
	}

	private boolean visited;

	public final void setCallback(Callback<Integer> value) {
		listener = value;
	}

	/**
	 * Adds the logarithm of value to logSum: 3 adds logTable[3], while 250 adds Math.log(250).
	 */
	public final void addWeight(int value) {
		if (value > logTableLimit) {
			logSum += Math.log(value);
		}
		else {
			logSum += logTable[value];
		}

		if (listener != null) {

			listener.invoke(id);
		}
	}

	public final void removeWeight(int value) {
		if (value > logTableLimit) {
			logSum -= Math.log(value);
		}
		else {
			logSum -= logTable[value];
		}

		// Allows slight negative drift from rounding but rejects anything below -0.5 as removing
		// more than was added.
		if (logSum < -0.5) {
			throw new IllegalStateException("Value cannot be less than one.");
		}

		if (listener != null) {

			listener.invoke(id);
		}
	}

	private int level;

	/**
	 * count and sum move together, so calling removeFill with the same value undoes this add.
	 */
	public final void addFill(double value) {
		count += 1;
		sum += value;
		if (listener != null) {

			listener.invoke(id);
		}
	}

	public final void removeFill(double value) {
		count -= 1;
		sum -= value;
		// The checks run after the update, so a rejected removal still leaves count and sum
		// changed.
		if (count < 0) {
			throw new IllegalStateException("Value cannot be negative.");
		}
		if (sum < -0.5) {
			throw new IllegalStateException("Value cannot be negative");
		}
		if (listener != null) {

			listener.invoke(id);
		}
	}

	public final int getFill() {
		return count;
	}
}
