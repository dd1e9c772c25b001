/*
 * Public enumeration with two constants, QUERY_OPTIMIZED and ALL_EVIDENCE.
 */
package com.selreto.inference;

public enum InconsistentEvidenceMode {
	QUERY_OPTIMIZED,
	ALL_EVIDENCE
}
