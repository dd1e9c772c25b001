/*
 * One-method callback that combines two arguments into one result.
 */
package com.selreto.learning.parameters;

/**
 * Provides more generic support for delegates.
 * 
 */
interface Combiner<T1, T2, TResult> { 
    public TResult combine(T1 input1, T2 input2); 
}
