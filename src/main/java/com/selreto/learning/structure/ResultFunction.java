package com.selreto.learning.structure;

// Function of one argument.
interface ResultFunction<T1, TResult> {
    TResult apply(T1 value);
}
