package com.selreto;

/** 
 * Propagation method used.
 */
public enum PropagationMethod
{
	/** 
	 * Standard sum-product propagation.
	 */
	SUM,
	/** 
	 * MAP approximation by switching the sum-product clique tree operations to a max-product formulation. This is also sometimes referred to as the 'belief revision' approach.
	 */
	MAX
}
