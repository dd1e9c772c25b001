/*
 * Holds a growable list of weighted samples and an array of totals.
 */
package com.selreto.analysis;

import java.util.ArrayList;
import java.util.List;

final class SampleSet {
    
    public List<WeightedSample> records = new ArrayList<WeightedSample>();
    public double[] totals;
    
}
