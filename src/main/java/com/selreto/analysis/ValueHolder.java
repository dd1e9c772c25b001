package com.selreto.analysis;

// Mutable holder for a single value.
final class ValueHolder<T1> {
    public T1 value;
}
