/*
 * One-method callback that builds a result from a single argument.
 */
package com.selreto.learning.parameters;

/**
 * Provides more generic support for delegates.
 * 
 */
interface ArrayFactory<T1, TResult> {
    public TResult create(T1 instance);
}
