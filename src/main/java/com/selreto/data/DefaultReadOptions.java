/*
 * Holds the single cleared flag that read calls consult; the no-argument constructor leaves it
 * false, the boolean default, and the setter can change it after construction.
 */
package com.selreto.data;

/**
 * Provides default options for reading.
 */
public final class DefaultReadOptions implements ReadOptions
{
     public DefaultReadOptions()
    {
    }

    public DefaultReadOptions(boolean cleared)
    {
        this.cleared = cleared;
    }

/**
 /// Indicates if evidence will be reset (or cleared) prior to reading in a new case. When evidence is made orphan, it is effectively considered un-observed.
   */
    /// <value><c>true</c> if reset; otherwise, <c>false</c>.</value>
private
    boolean cleared;
    @Override
    public final boolean getCleared()
    {
        return cleared;
    }
    public final void setCleared(boolean value)
    {
        if (cleared != value)
        {
            cleared = value;
        }
    }


}
