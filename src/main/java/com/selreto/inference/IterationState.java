/*
 * Holds a mutable index together with five integer lists fixed at construction, exposed as first
 * to fifth in the order of the constructor's arguments.
 */
package com.selreto.inference;

final class IterationState {
	public final int getIteration() {
		return index;
	}

	public final void setIteration(int value) {
		index = value;
	}

	private int index;

	public final IntArrayList getFirst() {
		return first;
	}

	private IntArrayList first;

	public final IntArrayList getSecond() {
		return second;
	}

	private IntArrayList second;

	public final IntArrayList getThird() {
		return third;
	}

	private IntArrayList third;

	public final IntArrayList getFourth() {
		return fourth;
	}

	private IntArrayList fourth;

	public final IntArrayList getFifth() {
		return fifth;
	}

	private IntArrayList fifth;

	// ********************************************
	// ********		Constructors		     **********
	// ********************************************

	IterationState(IntArrayList parents, IntArrayList neigbhours, IntArrayList firstChildren, IntArrayList descendants, IntArrayList unblockedDescendants) {
		// The lists are stored as references, not copied, so changes made through them elsewhere
		// show here.
		first = parents;
		second = neigbhours;
		third = firstChildren;
		fourth = descendants;
		fifth = unblockedDescendants;
	}
}
