/*
 * Splits a list of indexes into runs where each entry is one more than the last, recording each
 * run's start, end and length; {3,4,5,9,10} gives 3..5 and 9..10. Repeats or downward steps open
 * new runs, and an empty array is rejected.
 */
package com.selreto;

final class IndexRuns {

	private ContextSorterArrayList runs = new ContextSorterArrayList(2);

	public final int getRunCount() {
		return runs.size;
	}

	public final ContextSorter getRun(int index) {
		return runs.items[index];
	}

	IndexRuns(int[] equivalentIndex, int rootSize) {
		if (equivalentIndex.length == 0) {
			throw new IllegalArgumentException("equivalentIndex has zero length");
		}
		int equivalentCount = equivalentIndex.length;
		int previous;
		int index;
		ContextSorter run;
		run = new ContextSorter();
		runs.add(run);
		for (int i = 0; i < equivalentCount; i++) {
			index = equivalentIndex[i];
			if (i > 0) {
				// start a new run if consecutive indexes are not contiguous
				previous = equivalentIndex[i - 1];
				if (previous != index - 1) {
					run = new ContextSorter();
					runs.add(run);
				}
			}
			run = runs.items[runs.size - 1];
			// Start is set only when the post-increment finds length zero, meaning on a run's
			// first index.
			if (run.length++ == 0) {
				run.start = index;
			}
			run.end = index;
		}
	}
}
