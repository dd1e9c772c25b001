/*
 * Holds one int value. Calling equals or hashCode always throws, so instances cannot be compared
 * by value or used as hash keys.
 */
package com.selreto.inference;

final class ResetPoint
{
    final int value;

    ResetPoint(int key, int value) 
    {
        this.value = value; 
    }

    @Override
    public final boolean equals(Object obj)
    {
        throw new UnsupportedOperationException("ResetPoint.Equals not supported");
    }

    @Override
    public final int hashCode()
    {
        throw new UnsupportedOperationException("ResetPoint.GetHashCode not supported");
    }
}
