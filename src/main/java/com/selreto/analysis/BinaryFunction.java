/*
 * Declares a two-argument function that returns a result, used for callbacks.
 */
package com.selreto.analysis;

interface BinaryFunction<T1,T2,TResult> {
    TResult apply(T1 arg1, T2 arg2);
}
