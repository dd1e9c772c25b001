package com.selreto.learning.structure;

// Callback that receives a value and returns nothing.
interface ResultCallback<T1> {
    void accept(T1 value);
}
