package com.selreto;

import java.util.Map;

/**
 * Output from the Decompose method.
 */
public final class DecomposeOutput {

	private Map<Variable, Variable> variableMap;
	
	private Network originalNetwork;
	
	private Network decomposedNetwork;

	/**
	 * Gets the original network.
	 */
	public final Network getOriginalNetwork() {
		return this.originalNetwork;
	}

	/**
	 * Gets the decomposed network.
	 */
	public final Network getDecomposedNetwork() {
		return this.decomposedNetwork;
	}
	
	DecomposeOutput(Network originalNetwork, Network decomposedNetwork, Map<Variable, Variable> variableMap) {
		this.originalNetwork = originalNetwork;
		this.decomposedNetwork = decomposedNetwork;
		this.variableMap = variableMap;
	}

	/**
	 * Gets the original variable.
	 * 
	 * @param decomposedVariable the variable in the decomposed network.
	 * @exception IllegalArgumentException if the decomposedVariable does not belong to a node.
	 * @exception IllegalStateException if the decomposedVariable does not belong to the decomposed network.
	 * @exception NullPointerException if decomposedVariable is null.
	 */
	public final Variable getOriginalVariable(Variable decomposedVariable) {
		if (decomposedVariable == null) {
			throw new NullPointerException("decomposedVariable");
		}
		if (decomposedVariable.getNode() == null) {
			throw new IllegalArgumentException("variable does not belong to a node.");
		}
		if (decomposedVariable.getNode().getNetwork() != this.decomposedNetwork) {
			throw new IllegalStateException("Variable does not belong to the decomposed network.");
		}
		return this.variableMap.get(decomposedVariable);
	}

	/**
	 * Gets the decomposed variable.
	 * 
	 * @param networkVariable the variable in the original network.
	 * @exception IllegalArgumentException if the networkVariable does not belong to a node.
	 * @exception IllegalStateException if the networkVariable does not belong to the original network.
	 * @exception NullPointerException if networkVariable is null.
	 */
	public final Variable getDecomposedVariable(Variable networkVariable) {
		if (networkVariable == null) {
			throw new NullPointerException("networkVariable");
		}
		if (networkVariable.getNode() == null) {
			throw new IllegalArgumentException("variable does not belong to a node.");
		}
		if (networkVariable.getNode().getNetwork() != this.originalNetwork) {
			throw new IllegalStateException("Variable does not belong to the original network.");
		}
		return this.variableMap.get(networkVariable);
	}

}
