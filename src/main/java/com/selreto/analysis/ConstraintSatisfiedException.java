/*
 * Checked exception for a constraint that already holds, with a default message when none is
 * given.
 */
package com.selreto.analysis;

/**
 * When a constraint is already satisfied exception.
 */
public class ConstraintSatisfiedException  extends Exception {
    public ConstraintSatisfiedException() {
        super("Constraint already satisfied.");
    }

    public ConstraintSatisfiedException(String message) {
        super(message);
    }

    public ConstraintSatisfiedException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Keeps the default message and then attaches the cause, which initCause permits once.
     */
    public ConstraintSatisfiedException(Throwable cause) {
        this();
        this.initCause(cause);
    }
}
