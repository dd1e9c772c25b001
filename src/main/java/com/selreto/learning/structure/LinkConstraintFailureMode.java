package com.selreto.learning.structure;

public enum LinkConstraintFailureMode {

    /**
     * Throw an exception if a link would violate the link constraint.
     */
    THROW_EXCEPTION,

    /**
     * Ignore if a link would violate the link constraint.  No links would be added.
     */
    IGNORE
}
