/*
 * Two operations over a pair of double arrays, one taking a PropagationMethod.
 */
package com.selreto;

interface Propagator {
    void propagate(double[] a, double[] b, boolean overwriteAAndB, PropagationMethod propagationMethod);
    
    void propagateDefault(double[] a, double[] b, boolean overwriteAAndB);
}
