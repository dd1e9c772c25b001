package com.selreto.data.discovery;

/**
 * Represents a data state order.
 */
public enum SortOrder
{
	/**
	 * No specific order.
	 */
	NONE, 
	/**
	 * Ascending order.
	 */
	ASCENDING,
	/**
	 * Descending order.
	 */
	DESCENDING,
	/**
	 * Ascending order of frequency.
	 */
	ASCENDING_FREQUENCY,
	/**
	 * Descending order of frequency.
	 */
	DESCENDING_FREQUENCY
}
