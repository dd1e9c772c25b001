package com.selreto.analysis;

/** Determines how to include or exclude evidence subsets in the impact analysis. */
public enum ImpactSubsetMethod {
    /** Evidence subsets are included in the analysis. */
    INCLUDE,
    /** Evidence subsets are excluded from the analysis. */
    EXCLUDE
}
