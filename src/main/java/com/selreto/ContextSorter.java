package com.selreto;

/**
 * A run of contiguous dimension indexes, as built by {@link IndexRuns}: the first index, the last
 * index (inclusive) and the number of indexes in the run.
 */
final class ContextSorter {
	/** The first dimension index of the run. */
	int start;

	/** The last dimension index of the run, inclusive. */
	int end;

	/** The number of dimension indexes in the run. */
	int length;

	/** Gets the first dimension index of the run. */
	final int getStart() {
		return start;
	}
}
