/*
 * Multiplies together the distributions of evidence-bearing nodes for inference, keeping a running
 * scalar factor and log sum, and reuses instantiated distributions through an optional CellSet
 * cache. A caller builds it with evidence, an optional cache and the time-slice count, calls
 * addNode once per node, then reads the result through getLogSum, getDistributionCount,
 * getDistribution2 or getDistributions. For each node, addNode looks up a FactorEntry by node and
 * time in the cache, instantiates it from evidence when it is missing and stores it back. A scalar
 * result is folded into factor and logSum; any other result is appended, or multiplied into the
 * last collected distribution when one covers the other's variables.
 */
package com.selreto.inference;

import com.selreto.Distribution;
import com.selreto.InvalidNetworkException;
import com.selreto.Node;
import com.selreto.NodeDistributions;
import com.selreto.NodeVariableCollection;
import com.selreto.TemporalType;
import com.selreto.Variable;

// gathers components of a distribution whilst still being able to update the inference cache

final class DistributionCollector 
{
    /**
     * Collected non-scalar distributions in the order they were added; addNode may replace the
     * last element with a merged product instead of appending.
     */
    private DistributionList distributions = new DistributionList(2);
    /**
     * Running product of cell weights, scalar values and merged-table factors, all applied in
     * addNode.
     */
    private double factor = 1.0;
    /**
     * Running sum of cell offsets, logs of scalar values and merged-table log sums, exposed
     * through getLogSum.
     */
    private double logSum;
    private Evidence evidence;
    /**
     * May be null; then every addNode builds a fresh FactorEntry and stores nothing.
     */
    private CellSet cache;
    
    private int timeSlices;
    
    /**
     * Construct an instance of the collector.
     *
     * @param evidence evidence used for distributions.
     * @param cache cell cache, may be null.
     * @param timeSlices the number of time-slices.
     */
    public DistributionCollector(Evidence evidence, CellSet cache, int timeSlices) 
    {
        this.cache = cache;
        this.evidence = evidence;
        this.timeSlices = timeSlices;
    }

    public final double getLogSum() 
    {
        return this.logSum;
    }

    /**
     * Copies the first getDistributionCount entries into output from index 0, so output must be at
     * least that long or an ArrayIndexOutOfBoundsException is thrown.
     */
    public final void getDistributions(Distribution[] output) 
    {
        for (int i = 0; i < this.distributions.size; i++)
        {
            output[i] = this.distributions.items[i];
        }
    }

    /**
     * Reads the backing array directly, so index should stay below getDistributionCount.
     */
    public final Distribution getDistribution2(int index) 
    {
        return this.distributions.items[index];
    }

    public final int getDistributionCount() 
    {
        return this.distributions.size;
    }

    /**
     * A node that is not a factor returns before any check; otherwise it must have a distribution and
     * every variable needs at least one state, or InvalidNetworkException is thrown.
     */
    public final void addNode(
        Node node, 
        Integer time, 
        boolean isFactor) 
    {
        if (!isFactor) {
            return;
        } 
        if (node.getDistribution() == null) {
            throw new InvalidNetworkException(String.format("Distribution for node [%s] unspecified.", node.getName()));
        }
        NodeVariableCollection variables = node.getVariables(); 
        for (int i = 0, l = variables.size(); i < l; ++i)
        {
            Variable variable = variables.get(i);
            if (variable.getStates().size() == 0) {
                throw new InvalidNetworkException(String.format("Node [%s] has a variable with zero states.", node.getName()));
            }
        }
    
        FactorEntry cell = null;    
        
        int timeIndex = EvidenceScope.nodeTimeIndex(node, time, this.timeSlices);
        
        if (this.cache != null) {
            // terminal nodes and t == 0 use the slots, other times use the keyed entries
        
            if (node.getTemporalType() == TemporalType.TERMINAL) {
                cell = this.cache.slots[node.getIndex()]; 
            }
            else {
                // node is not terminal
                
                if (time == null || time == 0) {
                    cell = this.cache.slots[timeIndex];
                }
                else {
                    // time is non-zero
                
                    if (this.cache.entriesByKey.size() > 0) {
                        cell = this.cache.entriesByKey.get(timeIndex);
                    }
                }
            }
        }
        
        if (cell == null) {
            // the cache doesn't have the value
            
            cell = new FactorEntry();
            
            // With no time, the node's main distribution is instantiated against evidence; the
            // pair returns a weight (first) and a log offset (second) that are stored on the cell
            // so a later cache hit reuses them.
            if (time == null) {
                Pair<Double,Double> pair = new Pair<Double,Double>();
                cell.distribution = EvidenceScope.instantiateNodeDistribution(node, node.getDistribution(), evidence, time, true, pair);
                double innerFactor = pair.first;
                double innerLogSum = pair.second;
                
                cell.weight *= innerFactor;
                cell.offset += innerLogSum;                
            }
            else {
                // a time indexed distribution
                
                NodeDistributions.DistributionOrder distributionOrder = node.getDistributions().findForTimeWithOrder(time);
                
                // The temporal order is only used to report which time lacks a distribution.
                Distribution from = distributionOrder.getDistribution();
                int order = distributionOrder.getTemporalOrder();
                if (from == null) {
                    throw new IllegalStateException("A temporal distribution was not specified for node [name: " + node.getName() + ", Index: " + node.getIndex() + "] at t=" + order);
                }
                
                Pair<Double,Double> pair = new Pair<Double,Double>();
                cell.distribution = EvidenceScope.instantiateNodeDistribution(node, from, evidence, time, false, pair);
                double innerFactor = pair.first;
                double innerLogSum = pair.second;
                
                cell.weight *= innerFactor;
                cell.offset += innerLogSum;
                
                // The instantiated distribution is moved to time; a read-only one is copied with
                // the shift so the shared original is left unchanged, while a writable one is
                // shifted in place.
                if (cell.distribution.isReadOnly()) {
                    cell.distribution = cell.distribution.copy(time);
                }
                else {
                    cell.distribution.timeShift(time);
                }
                
            }
            
            if (this.cache != null) {
                // Only a distribution without an owner is locked, and only while the cache is not
                // dirty; the cell is then stored under the same slot or key used for the lookup,
                // so the next addNode for this node and time hits the cache.
                if (cell.distribution.getOwner() == null) {
                    
                    if (this.cache.dirty == false) {
                        // cache and distribution are clean
                        cell.distribution.setLocked(true);
                    }
                }
                
                if (node.getTemporalType() == TemporalType.TERMINAL) {
                
                    this.cache.slots[node.getIndex()] = cell;
                }
                else {
                    if (time == null || time == 0) {
                        this.cache.slots[timeIndex] = cell;
                    }
                    else {
                        this.cache.entriesByKey.put(timeIndex, cell);
                    }
                }
            }
        }
        
        // Whether cached or new, the cell's weight and offset always feed the totals.
        this.logSum += cell.offset;
        this.factor *= cell.weight;
        
        // A distribution without variables is a single value w that is folded into the totals
        // rather than collected; for example w = 0.5 halves factor and adds about -0.693 to
        // logSum, and w = 0 adds negative infinity.
        if (cell.distribution.getSortedVariables().size() == 0) { // is a scalar
            
            double w = cell.distribution.getTable().get(0);
            
            factor *= w;
            logSum += Math.log(w);
        }
        else {
            // is a factor with variables            
            Distribution factor2 = cell.distribution;
            
            // Merging is only tried with the most recently collected distribution, never with
            // earlier ones.
            if (this.distributions.size > 0) {
                
                Distribution last = this.distributions.items[this.distributions.size - 1];
                
                Distribution row1 = null;
                Distribution row2 = null;

                Distribution cell2 = factor2;
                // A distribution counts as a factor here when its table has as many sorted
                // variables as the distribution itself; at least one of the pair must be a factor
                // for a merge.
                boolean cell2IsFactor = cell2.getTable().getSortedVariables().size() == cell2.getSortedVariables().size();
                boolean lastIsFactor = last.getTable().getSortedVariables().size() == last.getSortedVariables().size();
                if (cell2IsFactor || lastIsFactor) {
                    // The one whose table variables contain all of the other's becomes row1 and
                    // absorbs row2; if neither contains the other, both stay null and cell2 is
                    // appended below.
                    if (cell2.getTable().getSortedVariables().containsAll(last.getSortedVariables(), true)) {
                        // cell2 superset of last including all variables
                        
                        row1 = cell2;
                        row2 = last;
                    }
                    else if (last.getTable().getSortedVariables().containsAll(cell2.getSortedVariables(), true)) {
                        // last superset of cell2 including all variables
                        
                        row1 = last;
                        row2 = cell2;
                    }
                    
                    if (row1 != null && row2 != null) {

                        // With equal variable counts either order gives the same product, so a
                        // read-only row1 is swapped with a writable row2 to avoid a copy.
                        if (row1.getSortedVariables().size() == row2.getSortedVariables().size() && (row1.isReadOnly() && row2.isReadOnly() == false)) {
                            // swap to avoid copy
                            
                            Distribution temp = row1;
                            row1 = row2;
                            row2 = temp;
                        }

                        // A row1 that is still read-only is copied first, so multiplyInPlace never
                        // writes into a cached or shared distribution.
                        if (row1.isReadOnly()) {
                            row1 = row1.copy();
                        }

                        row1.getTable().multiplyInPlace(row2.getTable());
                        
                        // update factors
                        
                        Pair<Double,Double> pair = new Pair<Double,Double>();
                        // The pair filled from the product table supplies a factor and a log sum
                        // that go into the totals, just as a cell's weight and offset do.
                        EvidenceScope.normalizeDistribution(row1.getTable(), pair);
                        double innerFactor = pair.first;
                        double innerLogSum = pair.second;
                        
                        this.factor *= innerFactor;
                        this.logSum += innerLogSum;
                        
                        // update in place
                        
                        this.distributions.items[this.distributions.size - 1] = row1;
                        factor2 = null;
                    }

                } 



            }
            
            if (factor2 != null) {
                this.distributions.add(factor2);
            }
        }
    }
}
