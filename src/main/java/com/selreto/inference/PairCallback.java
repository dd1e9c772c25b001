/*
 * Two-argument callback that consumes a pair of values and returns nothing.
 */
package com.selreto.inference;

interface PairCallback<T1, T2> {
    
    void accept(T1 input1, T2 input2);
    
}
