package com.selreto;

/** The type of value for a variable state.
 */
public enum StateValueType {
	/** The variable state has no value.
	 */
	NONE,
	/** The variable state value is a continuous interval.
	 */
	DOUBLE_INTERVAL,
	/** The variable state value is an integer.
	 */
	INTEGER,
	/** The variable state value is a boolean.
	 */
	BOOLEAN;
}
