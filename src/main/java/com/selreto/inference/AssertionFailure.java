package com.selreto.inference;

/**
 * Thrown when an internal assertion fails.
 */
final class AssertionFailure extends RuntimeException {

    public AssertionFailure() {
        this("Assertion exception.");
    }

    public AssertionFailure(String message) {
        super(message);
    }


}
