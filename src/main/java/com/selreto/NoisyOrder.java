package com.selreto;

/** 
 * Indicates order to sort values used in noisy order inference.
 */
public enum NoisyOrder
{
	/** 
	 * Sort the values in an ascending order.
	 */
	ASCENDING,
	/** 
	 * Sort the values in a descending order.
	 */
	DESCENDING
}
