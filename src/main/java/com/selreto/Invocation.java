/*
 * Constructors for a diagnostic invocation, all chaining to the private constructor. Overloads
 * without positions pass 0 for start and end, and the overload without arguments passes an empty
 * array.
 */
package com.selreto;

final class Invocation {

    private Invocation(final int startPosition,final int endPosition,final DiagnosticCode code,Object... args)
    {

    }

    Invocation(final int startPosition,final int endPosition,final DiagnosticCode code)
    {
        this(startPosition, endPosition,code, new Object[0]);
    }

    Invocation(final DiagnosticCode code,
                     Object... args)

    {
        this(0, 0, code, args);
    }

    Invocation(final DiagnosticCode code) {
	    this(0,0,code);
    }
}
