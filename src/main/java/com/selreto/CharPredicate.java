/*
 * Single-method function type that takes one argument and returns a result.
 */
package com.selreto;

interface CharPredicate<T1, TResult> {
    TResult execute(T1 arg1);
}
