package com.selreto;

public enum VariableValueType {
	/** Discrete variable value type. */
	DISCRETE,
	/** Continuous variable value type. */
	CONTINUOUS,
	/** Function variable value type. */
	FUNCTION
}
