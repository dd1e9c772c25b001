/*
 * Two-argument function type that combines a T1 and a T2 into a TResult.
 */
package com.selreto.inference;

public interface Combiner<T1, T2, TResult> {
    
    TResult apply(T1 input1, T2 input2);
}
