/*
 * A callback that takes three arguments and returns nothing.
 */
package com.selreto.learning.parameters;

interface TriConsumer<T1, T2, T3> {

    void accept(T1 param1, T2 param2, T3 param3);

}
