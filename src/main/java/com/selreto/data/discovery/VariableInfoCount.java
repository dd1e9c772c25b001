package com.selreto.data.discovery;

public final class VariableInfoCount {
	private double weighted;
	private long unweighted;
	
	VariableInfoCount(WeightAccumulator counter) {
		super();
		this.weighted = counter.getSum();
		this.unweighted = counter.getCount();
	}
	
	/***
	 * The weighted count represented by this value. 
	 * If no weight column is used, all records have a weight equal to 1.
	 */
	public final double getWeighted() {
		return weighted;
	}

	/**
	 * The unweighted count represented by this value.
	 */
	public final long getUnweighted() {
		return unweighted;
	}
}
