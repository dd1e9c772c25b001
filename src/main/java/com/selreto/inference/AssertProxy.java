/*
 * Assertion helpers exposed to filter expressions through the ExpressionTypePresent and
 * ExpressionMemberPresent markers. Each throws AssertionFailure with the caller's message when its
 * check fails, and returns normally otherwise.
 */
package com.selreto.inference;

/**
 * Represents an allowable type for expressions on distributions.
 */
@ExpressionTypePresent
final class AssertProxy
{
    /**
     * Private, so the class is only used through its static members.
     */
    private AssertProxy()
    {
    }
    /**
     * Indicates that a failure has occurred.
     * @param message The message indicating the cause of the failed assertion.
     */
    @ExpressionMemberPresent
    static public void Fail(String message)
    {
        throw new AssertionFailure(message);
    }

    /**
     * Asserts that a condition is true.
     * @param condition The condition to test.
     * @param message The message indicating the cause of the failed assertion.
     */
    @ExpressionMemberPresent
    static public void IsTrue(boolean condition, String message)
    {
        if (!condition)
        {
            throw new AssertionFailure(message);
        }
    }

    /**
     * Asserts that a condition is false.
     * @param condition The condition to test.
     * @param message The message indicating the cause of the failed assertion.
     */
    @ExpressionMemberPresent
    static public void IsFalse(boolean condition, String message)
    {
        if (condition)
        {
            throw new AssertionFailure(message);
        }
    }
}
