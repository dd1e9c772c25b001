package com.selreto;

/**
 * A holder for a single mutable value.
 */
final class MutableHolder<T1>
{
    public T1 value;
}
