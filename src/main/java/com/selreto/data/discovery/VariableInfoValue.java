package com.selreto.data.discovery;

public final class VariableInfoValue {
	private double weighted;
	private double unweighted;
	
	VariableInfoValue(double weighted, double unweighted) {
		super();
		this.weighted = weighted;
		this.unweighted = unweighted;
	}

	/**
	 * This value weighted. This applies a weight to the 
	 * aggregation of values.
	 */
	public final double getWeighted() {
		return weighted;
	}

	/**
	 * This value unweighted. This does not apply a weight to the 
	 * aggregation of values.
	 */
	public final double getUnweighted() {
		return unweighted;
	}	
}
