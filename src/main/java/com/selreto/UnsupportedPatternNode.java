/*
 * Compiled expression that cannot be visited: accept always throws UnsupportedOperationException
 * saying pattern syntax is not supported.
 */
package com.selreto;

class UnsupportedPatternNode extends CompiledExpression
{
    @Override
    public final <TResult> TResult accept(ExpressionVisitor<TResult> visitor)
    {
        throw new UnsupportedOperationException("Pattern syntax not supported.");
    }
}
