/*
 * Builds a distribution's table from weighted cases. accumulate adds each evidence set's log
 * weight to the table row chosen by its states and, for a conditional linear Gaussian, folds the
 * continuous head values into that row's running moments. normalizeTable then turns the summed log
 * weights into probabilities, writes them into the table, fits each row's Gaussian from its
 * moments and normalizes the table. Calls therefore go to accumulate repeatedly and then to
 * normalizeTable, which overwrites the log weights in place with linear values.
 */
package com.selreto.analysis;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.Table;
import com.selreto.TableAccessor;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;
import com.selreto.inference.Evidence;
import com.selreto.inference.InconsistentEvidenceException;

final class DistributionAccumulator {
    
    private Distribution distribution;
    private Table table;
    /**
     * Summed log weight per table row; -Infinity means no case has landed in the row yet.
     */
    private double[] logWeights;
    /**
     * Reused buffer holding one state per sorted table variable, filled by accumulate.
     */
    private int[] states;
    private double[] continuousValues;
    private TableAccessor tableAccessor;
    /**
     * Per-row weighted moments of the continuous head; null unless the distribution is a
     * CLGaussian.
     */
    private GaussianMoments[] moments;
    
    public DistributionAccumulator(Distribution distribution) {
        this.distribution = distribution;
        this.table = this.distribution.getTable();
        this.logWeights = new double[this.table.size()];
        for(int r=0; r<this.table.size(); r++) {
            this.logWeights[r] = Double.NEGATIVE_INFINITY;
        }
        
        this.tableAccessor = new TableAccessor(this.table, this.table.getSortedVariables());
        
        states = new int[this.table.getSortedVariables().size()];
        
        CLGaussian cl = (this.distribution instanceof CLGaussian ? (CLGaussian)this.distribution : null);
        if(cl != null) {
            this.moments = new GaussianMoments[this.table.size()];
            
            continuousValues = new double[cl.getSortedContinuousHead().size()];
            
            for(int r=0; r<this.table.size(); r++) {
                this.moments[r] = new GaussianMoments(cl.getSortedContinuousHead().size());
            }
            
        }
        
    }

    public final void accumulate(Evidence evidence) {
        VariableContextCollection vars = distribution.getTable().getSortedVariables();

        for (int j = 0, jc = vars.size(); j < jc; j++) {
            VariableContext var = vars.get(j);

            Variable variable = var.getVariable();

            // Each table variable's state in this case, read at that variable's own time.
            int state = evidence.getState(variable, var.getTime());

            this.states[j] = state;
        }
        int row = this.tableAccessor.getRow(this.states);
        
        // Adds the case weight in log space, so a row that receives weights 1 and 3 (logs 0 and ln
        // 3) ends at ln 4.
        logWeights[row] = InformationMeasures.logSumExp(logWeights[row], evidence.getLogWeight());
        
        if(moments != null) {
            CLGaussian cl = (CLGaussian)distribution;
            for(int i=0; i<this.continuousValues.length; i++) {
                VariableContext child = cl.getSortedContinuousHead().get(i);
                this.continuousValues[i] = evidence.get(child.getVariable(), child.getTime());
            }
            
            // The moments are weighted by the same log weight that was added to the row total.
            moments[row].addWeighted(continuousValues, evidence.getLogWeight());
            
        }
        
    }

    /**
     * Converts the row log weights to probabilities, shifting by the maximum to avoid overflow,
     * and writes them into the table; it throws InconsistentEvidenceException when the table
     * cannot be normalized.
     */
    final void normalizeTable(boolean asNeeded) throws InconsistentEvidenceException {
        CLGaussian cl = (this.distribution instanceof CLGaussian) ? (CLGaussian)this.distribution : null;

        Pair<Double,Double> result = new Pair<Double,Double>();
        
        // calc log sum
        double[] t = this.logWeights;
        
        if (t == null) {
            throw new NullPointerException();
        }

        if (t.length <= 0) {
            throw new IllegalArgumentException("Array must have at least one entry");
        }

        // acc is the largest log weight and is used to shift the exponents into range.
        double acc = t[0];
        for (int i = 1; i < t.length; i++) {
            acc = Math.max(acc, t[i]);
        }

        if (InformationMeasures.isNegativeInfinity(acc)) {
            // Implied for all entries to be -Infinity
            // Handling here Double.NegativeInfinity; otherwise exp(acc-Double.NegativeInfinity) returns NaN

            for (int i = 0; i < t.length; i++) {
                t[i] = 0;
            }

            result.first = Double.NEGATIVE_INFINITY;
            result.second = 0.0d;

        } else if (InformationMeasures.isPositiveInfinity(acc)) {
            // Again deal with Infinity rather than generating a NaN result

            // Count the positive entries
            int infinityCount = 0;
            for (int i = 0; i < t.length; i++) {
                if (InformationMeasures.isPositiveInfinity(t[i])) {
                    infinityCount++;
                }
            }

            // Infinite rows share the mass equally: two of four rows at +Infinity give 0.5, 0.5, 0
            // and 0.
            for (int i = 0; i < t.length; i++) {
                if (InformationMeasures.isPositiveInfinity(t[i])) {
                    t[i] = 1 / (double) infinityCount;
                } else {
                    t[i] = 0;
                }
            }

            result.first = Double.POSITIVE_INFINITY;
            result.second = Double.POSITIVE_INFINITY;

        } else {
            double sum = 0.0d; // Accumulator

            for (int i = 0; i < t.length; i++) {
                sum += Math.exp(t[i] - acc);
            }

            // Example: logs 0 and ln 3 give acc = ln 3, sum = 1/3 + 1, a total of ln 4, and
            // probabilities 0.25 and 0.75.
            result.first = acc + Math.log(sum);

            // log(1) is 0, so the resulting values sum to one.
            double logTargetTotal = Math.log(1.0d);
            result.second = result.first - logTargetTotal;

            for (int i = 0; i < t.length; i++) {
                t[i] = Math.exp(logTargetTotal + t[i] - result.first);
            }
        }
        
        
        
        // apply
        
        for(int r=0; r<table.size(); r++) {

            // By this point logWeights holds linear probabilities, not logs.
            double logWeight = this.logWeights[r];

            table.set(r, logWeight);

            if(cl != null) {
                // A Gaussian cannot be fitted for a row with zero probability, so the call aborts.
                if(logWeight == 0) {
                    throw new UnsupportedOperationException("Zero support Gaussian conversion");
                }

                GaussianMoments gm = moments[r];

                InformationMeasures ridgeHolder = new InformationMeasures();
                ridgeHolder.ridge = 0.0;

                // Fits the row's Gaussian from its moments through
                // InformationMeasures.fitGaussian, using a zero ridge and two callbacks that
                // always return 0.0.
                InformationMeasures.fitGaussian(gm, gm, cl, r, 0.0, 0.0, false, ridgeHolder, 0.0, true, 
                    new UnaryFunction<Integer,Double>() {
                        @Override
                        public Double apply(Integer t) {
                            return 0.0;
                        }   
                    },
                    new BinaryFunction<Integer,Integer,Double>() {
                        @Override
                        public Double apply(Integer t, Integer r) {
                            return 0.0;
                        }   
                    }
                    );
                
            }

        }

        
        if(!table.normalize()) {
            throw new InconsistentEvidenceException();
        }
        
    }
}
