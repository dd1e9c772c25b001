/*
 * Callback receiving two values at once, typed T1 and T2.
 */
package com.selreto.learning.structure;

interface PairCallback<T1,T2> {

    void accept(T1 value1, T2 value2);
    
}
