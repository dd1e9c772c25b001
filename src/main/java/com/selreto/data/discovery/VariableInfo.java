/*
 * Pairs a generated Variable with its constancy flag and its missing and not-missing counts. The
 * missing-value probability is computed once at construction, both weighted and unweighted, from
 * those counts; the counts argument must therefore be non-null.
 */
package com.selreto.data.discovery;

import com.selreto.Variable;

public class VariableInfo {
	private final Variable variable;
	private final boolean isConstant;
	private final VariableInfoCounts counts;
	private final VariableInfoValue missingProbability;
	
	VariableInfo(Variable variable, boolean isConstant, VariableInfoCounts counts) {
		this.variable = variable;
		this.isConstant = isConstant;
		this.counts = counts;
		
		double weightedMissingProb = missingFraction(
			counts.getNotMissing().getWeighted(),
			counts.getMissing().getWeighted());
		double unweightedMissingProb = missingFraction(
			counts.getNotMissing().getUnweighted(), 
			counts.getMissing().getUnweighted());
		
		this.missingProbability = new VariableInfoValue(weightedMissingProb, unweightedMissingProb);
	}

	/**
	 * Gives the missing share of all records, or 0 when there are none. For example, 1 missing and
	 * 3 not missing gives 0.25.
	 */
	private static double missingFraction(double notMissing, double missing) {
		double total = notMissing + missing;
		if (total == 0)
			return 0.0;
		return missing / total;
	}
	
	public VariableInfoValue getMissingProbability() {
		return missingProbability;
	}

	public VariableInfoCounts getCounts() {
		return counts;
	}

	/**
	 * Variable created from the data.
	 */
	public Variable getVariable() {
		return variable;
	}

	/**
	 * Whether all values were equal (but not necessarily missing).
	 */
	public boolean getIsConstant() {
		return isConstant;
	}
}
