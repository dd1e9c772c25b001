/*
 * Public enumeration with three constants: NONE, DO and NOT_APPLICABLE.
 */
package com.selreto.inference;

public enum InterventionType {
	NONE,
	DO,
	NOT_APPLICABLE
}
