package com.selreto.learning.structure;

public enum LinkConstraintMethod {
    /**
     * Force the presence of a directed link from A to B.
     */
    A_TO_B,

    /**
     * Force the presence of a directed link from A to B if an edge does exist between A and B.
     */
    A_TO_B_IF_EXISTS,

    /**
     * Force the presence of a directed link from A to B if there is a choice of A to B or B to A
     */
    A_TO_B_IF_CHOICE,

    /**
     * Force the presence of a directed link from A to B or B to A.
     */
    A_TO_B_OR_B_TO_A,
    

    /**
     * Disallow directed links in both directions between A and B.
     */
    NOT_A_TO_B_OR_B_TO_A
    
}
