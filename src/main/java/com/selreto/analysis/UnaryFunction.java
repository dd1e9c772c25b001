/*
 * Declares a one-argument function that returns a result, used for callbacks.
 */
package com.selreto.analysis;

interface UnaryFunction<T1,TResult> {
    TResult apply(T1 arg);
}
