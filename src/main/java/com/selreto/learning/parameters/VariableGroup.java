/*
 * The vector layout of one NamedVariableGroup as EvidenceStatisticsReader reads it: the continuous
 * variables first, standardised by their means and deviations, then one indicator per state of
 * each discrete variable.
 */
package com.selreto.learning.parameters;

import com.selreto.Variable;

final class VariableGroup
{
	public Variable variable;

	public Variable[] continuous;

	public Variable[] discrete;

	public double[] means;

	public double[] deviations;

	public VariableGroup(Variable variable, Variable[] continuous, Variable[] discrete, double[] means, double[] deviations)
	{
		this.variable = variable;
		this.continuous = continuous;
		this.discrete = discrete;
		this.means = means;
		this.deviations = deviations;
	}
}
