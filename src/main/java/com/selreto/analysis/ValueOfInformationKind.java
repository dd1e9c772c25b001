package com.selreto.analysis;

/**
 * Represents a type of Value of Information calculation
 */
public enum ValueOfInformationKind {
    /**
     * Expected utility
     */
    M_E_U,
    /**
     * Mutual information
     */
    MUTUAL_INFORMATION
}
