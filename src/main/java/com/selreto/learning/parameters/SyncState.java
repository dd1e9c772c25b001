/*
 * Pairs a lock object with a single failure slot. setFailure overwrites any earlier failure, and
 * nothing here synchronizes on the lock.
 */
package com.selreto.learning.parameters;

final class SyncState
{
    
    private Object lock = new Object();

    private Exception failure;
    
    public final Object getLock()
    {
        return lock;
    }
    
    public final Exception getFailure()
    {
        return failure;
    }
    
    public final void setFailure(Exception value)
    {
        failure = value;
    }

}
