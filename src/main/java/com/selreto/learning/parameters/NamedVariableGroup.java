/*
 * One variable chosen for clustering initialisation, with the observed continuous and discrete
 * variables whose values make up its vectors. The names of these variables label the tensors and
 * vectors passed between the parts of a distributed run.
 */
package com.selreto.learning.parameters;

import com.selreto.Variable;

import java.util.List;

final class NamedVariableGroup
{
	public Variable variable;

	public List<Variable> continuous;

	public List<Variable> discrete;

	public NamedVariableGroup(Variable variable, List<Variable> continuous, List<Variable> discrete)
	{
		this.variable = variable;
		this.continuous = continuous;
		this.discrete = discrete;
	}
}
