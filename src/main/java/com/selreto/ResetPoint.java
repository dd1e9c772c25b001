/*
 * Stores an integer value taken from its link argument. equals and hashCode both throw, so
 * instances cannot be compared or used as hash keys.
 */
package com.selreto;

final class ResetPoint
{
    final int value;
    ResetPoint(int isCheckPoint, int link)
    {
        this.value = link;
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
