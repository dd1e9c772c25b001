package com.selreto;

public enum VariableKind {
	/** Probability variable. */
	PROBABILITY,
	/** Decision variable. */
	DECISION,
	/** Utility variable. */
	UTILITY,
	/** Function variable. */
	FUNCTION
}
