package com.selreto;

/** 
 * Indicates the type of noisy behaviour, if any, applicable to a distribution or entire node.
 */
public enum NoisyType
{
	/** 
	 * No noisy parameters.
	 */
	NONE,
	/** 
	 * A noisy max distribution.
	 */
	NOISY_OR_MAX
}
