/*
 * Declares a three-argument callback with no result, used to report visited nodes.
 */
package com.selreto.analysis;

interface TernaryCallback<T1, T2, T3> {
    void accept(T1 first, T2 second, T3 third);
}
