/*
 * Static assertion helpers that expressions can call. Each check either returns normally or throws
 * AssertFailedException with the caller's message.
 */
package com.selreto;

/**
 * Assertion functions that can be used from expressions.
 */
 @ExpressionTypePresent
final class AssertProxy {

	/**
	 * The constructor is private, so the members are only reached statically.
	 */
	private AssertProxy() {
	}

	@ExpressionMemberPresent
    public static void Fail(String message)
    {
        throw new AssertFailedException(message);
    }

	@ExpressionMemberPresent
    public static void IsTrue(boolean condition, String message)
    {
        if (condition!=true)
        {
            throw new AssertFailedException(message);
        }
    }

	@ExpressionMemberPresent
    public static void IsFalse(boolean condition, String message)
    {
        if (condition==true)
        {
            throw new AssertFailedException(message);
        }
    }

}
