package com.selreto;

/**
 * Describes the inclusion of an interval end-point.
 */
public enum IntervalEndPoint {
	/**
	 * The point will not be included in the interval.
	 */
	OPEN,
	/**
	 * The point will be included in the interval.
	 */
	CLOSED
}
