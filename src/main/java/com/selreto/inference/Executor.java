/*
 * Single-method function type that turns an input of type T1 into a TResult.
 */
package com.selreto.inference;

public interface Executor<T1, TResult> {
    
    TResult execute(T1 input);
}
