/*
 * Checked exception for a constraint that cannot be satisfied, with a default message when none is
 * given.
 */
package com.selreto.analysis;

/**
 * When a constraint can't be satisfied exception.
 */
public class ConstraintNotSatisfiedException extends Exception {
    public ConstraintNotSatisfiedException() {
        super("Constraint cannot be satisfied.");
    }

    public ConstraintNotSatisfiedException(String message) {
        super(message);
    }

    public ConstraintNotSatisfiedException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Chains to the no-argument constructor so the default message is kept instead of the cause's
     * text; initCause is allowed because no cause has been set yet.
     */
    public ConstraintNotSatisfiedException(Throwable cause) {
        this();
        this.initCause(cause);
    }
}
