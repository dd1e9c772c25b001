package com.selreto;

/**
 * A holder for a single value, set on construction.
 */
final class ValueHolder<T1>
{
    public T1 value;
    
    public ValueHolder(T1 value)
    {
        this.value = value;
    }
}
