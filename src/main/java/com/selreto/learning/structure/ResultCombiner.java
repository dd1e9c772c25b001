package com.selreto.learning.structure;

// Function of two arguments.
interface ResultCombiner<T1, T2, TResult> {
    TResult combine(T1 result1, T2 result2);
}
