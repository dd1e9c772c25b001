package com.selreto.analysis;

// Callback taking a single argument.
interface Callback<T1> {
    public void accept(T1 param1);
}
