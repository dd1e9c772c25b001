/*
 * Learns one distribution per family from data and later scores each family against data. create
 * passes each family's head contexts to ParameterEstimator. For each returned cell, it fills NaN
 * Gaussian parameters from pooled moments, divides the joint by its parents' marginal to get a
 * conditional, normalises the conditional and appends it to distributions. computeScores reads the
 * data again and pairs distributions and families by position, summing each family's weighted
 * log-likelihood and total weight.
 */
package com.selreto.learning.structure;

import com.selreto.CLGaussian;
import com.selreto.Cancellation;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.Network;
import com.selreto.NotSpdException;
import com.selreto.Table;
import com.selreto.VariableContext;
import com.selreto.VariableValueType;
import com.selreto.data.DefaultReadOptions;
import com.selreto.data.EvidenceReader;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.inference.DefaultEvidence;

import java.util.ArrayList;
import java.util.List;

final class ParameterLearner {

    /**
     * Learned conditionals in callback order; computeScores treats entry c as the distribution of
     * family c.
     */
    List<Distribution> distributions;
    private List<NodeContexts> families;
    private Network network;

    private ParameterLearner() {
    }

    /**
     * cancel and context pass through to ParameterEstimator; context also supplies the variance
     * prior count used when a division fails.
     */
    public static ParameterLearner create(final Network network, List<NodeContexts> families, final EvidenceReaderCommand command, final Cancellation cancel, final LearningContext context) {

        final ParameterLearner output = new ParameterLearner();
        output.distributions = new ArrayList<>();
        output.families = families;
        output.network = network;

        List cols = new ArrayList<>();
        for (NodeContexts fam : families) {
            cols.add(fam.getHeadContexts());
        }

        // The callback receives the family index and its cell; an error in the cell's statistics
        // aborts learning.
        ParameterEstimator.learnParameters(network, cols, command, cancel, false, false, context, new PairCallback<Integer,CellResult>() {
            @Override
            public final void accept(Integer index, CellResult cell) {
                DistributionState ds;
                if ((ds = cell.getStatistics()).error != null) {
                    throw new IllegalStateException();
                }

                Distribution distribution = ds.distribution;
                // Only CLGaussian results get the NaN repair; discrete tables go straight to the
                // division by parents.
                CLGaussian gaussian = distribution instanceof CLGaussian ? (CLGaussian)distribution : null;
                    
                MomentAccumulator[] moments = null;
                if (gaussian != null) {

                    // so we don't return any NaNs, 
                    // find mean pooled means and variances.                   

                    MomentAccumulator moment;

                    // initialize array
                    moments = new MomentAccumulator[gaussian.getSortedContinuousHead().size()];
                    // One accumulator per continuous head variable, pooling its mean and variance
                    // over table entries with nonzero weight and no NaN mean or variance.
                    for (int i =0; i<moments.length; i++) {

                        moment = moments[i] = new MomentAccumulator();

                        // accumulate
                        // use Welford's method
                        for (int j =0; j<gaussian.getTable().size(); j++) {

                            double w = gaussian.getTable().get(j);
                            double m = gaussian.getMean(j, i);
                            double v = gaussian.getVariance(j, i);

                            if (!(Double.isNaN(m) || Double.isNaN(v)) && w != 0) {
                                if (moment.mean == null) {
                                    moment.mean = m;
                                    moment.variance = v;
                                    moment.weight = w;
                                } else {
                                    // p and q are the new and old shares of the combined weight.
                                    // For example, old mean 0, variance 1 and weight 1 merged with
                                    // mean 2, variance 1 and weight 1 give p = q = 0.5, mean 1 and
                                    // variance 0.5·(1 + 0.5·4) + 0.5·1 = 2.
                                    double w2 = moment.weight + w;
                                    double p = w / w2;
                                    double q = moment.weight / w2;
                                    double dt = (m - moment.mean);
                                    moment.mean = moment.mean + (p * dt);
                                    moment.variance = (q * (moment.variance + (p * dt * dt))) + (p * v);
                                    moment.weight = w2;                                    
                                }
                            }
                        }
                    }

                    // now fill in any nan parameters
                    for (int i =0; i<gaussian.getTable().size(); i++) {

                        for (int j =0; j<gaussian.getSortedContinuousHead().size(); j++) {

                            double m = gaussian.getMean(i,j);
                            double v = gaussian.getVariance(i,j);

                            if (Double.isNaN(m)) {
                                // A NaN mean takes its variable's pooled mean, or 0 when no entry
                                // had data.
                                gaussian.setMean(i, j, moments[j].mean != null ? moments[j].mean: 0);
                            }

                            if (Double.isNaN(v)) {
                                Double s2 = moments[j].variance;
                                // A NaN variance takes the pooled variance; a negative or missing
                                // pool falls back to 0.000001 so the variance stays positive.
                                if (s2 != null && s2 < 0) {
                                    s2 = 0.000001;
                                }
                                gaussian.setVariance(i, j, s2 != null ? s2 : 0.000001);
                            }

                            // covariance of zero
                            for (int k = j + 1; k < gaussian.getSortedContinuousHead().size(); k++) {

                                // Only k above j is visited, so each covariance pair is checked
                                // once; NaN covariances become 0.
                                double c = gaussian.getCovariance(i,j,k);
                                if (Double.isNaN(c)) {
                                    gaussian.setCovariance(i, j, k, 0.0);
                                }
                            }

                        }
                    }
                    
                }

                List<VariableContext> vcs = new ArrayList<>();
                        
                boolean hasContinuousHead = false;
                // Each tail context of the family becomes a head context of the parents'
                // distribution: CLGaussian when a parent is continuous, Table otherwise.
                for (VariableContext vc : families.get(index).getContexts()) {

                    if (vc.isTail()) {

                        vcs.add(new VariableContext(vc.getVariable(), vc.getTime(), HeadTail.HEAD));

                        if (vc.getVariable().getValueType() == VariableValueType.CONTINUOUS) {
                            hasContinuousHead = true;
                        }
                    }
                }

                // subtract out the parents if we can                        
                Distribution parents = hasContinuousHead ? new CLGaussian(vcs) : new Table(vcs);
                // The parents' distribution is computed from the joint here and serves as the
                // divisor below.
                parents.marginalize(distribution);                

                // Per-entry smoothing values start at zero and go through Combinations.smooth once
                // per failed attempt before feeding the variance adjustment.
                double[] g = new double[distribution.getTable().size()];
                Distribution jr = distribution;
                Distribution result = null;
                int k;
                // on a non positive definite failure, adjust the variances and retry
                for (k = 0; k < 5; k++) {
                    try {
                        result = jr.divide(parents);
                    } catch (NotSpdException nspd) {
                        // On a not-positive-definite failure, each of the first four attempts
                        // rewrites the variances of a copy of the joint; the fifth failure is
                        // rethrown.
                        if (k < 4) {

                            // The retry changes go into a copy, so the estimator's distribution
                            // keeps its repaired variances as the base for each adjustment.
                            if (jr == distribution) {
                                // copy
                                jr = distribution.copy();
                            }
                            else if (jr.equals(distribution)) {
                                jr = distribution.copy();
                            }

                            // Effective sample size of the cell, 0 when the statistics have no
                            // total; each entry's count is its table weight times this.
                            double ess = ds.total != null ? ds.total : 0;
                            for (int i = 0; i < g.length; i++) {
                                g[i] = Combinations.smooth(g[i]);
                                CLGaussian jr2 = (CLGaussian)jr;
                                for (int j = 0; j < gaussian.getSortedContinuousHead().size(); j++) {
                                    double v = gaussian.getVariance(i, j);
                                    double s2 = moments[j].variance != null ? moments[j].variance : 0.000001;
                                    // The new variance uses the entry's repaired variance, count,
                                    // the prior count, the smoothing value and the pooled
                                    // variance, or 0.000001 when none was pooled.
                                    double adjustedVariance = Combinations.adjustVariance(v, distribution.getTable().get(i) * ess, context.getVariancePriorCount(), g[i], s2);
                                    jr2.setVariance(i, j, adjustedVariance);
                                }
                            }
                        }
                        else {
                            throw nspd;
                        }
                    }
                }

                result.getTable().normalize(true);

                output.distributions.add(result);
            }
        });

        return output;
    }

    /**
     * Scores every family in one pass over the data, summing for each family its log-likelihood
     * times the record weight and, separately, the record weights. Each returned pair is
     * (log-likelihood sum, weight sum).
     */
    public final DoublePair[] computeScores(EvidenceReaderCommand command) {

        double[] ll = new double[this.families.size()];
        double[] ess = new double[this.families.size()];

        DefaultEvidence evidence = new DefaultEvidence(network);
        DefaultReadOptions readOptions = new DefaultReadOptions();

        EvidenceReader r = null;
        try {
            r = command.executeReader();

            while (r.read(evidence, readOptions)) {

                for (int c = 0; c < distributions.size(); c++) {

                    NodeContexts fam = this.families.get(c);
                    Distribution jr = this.distributions.get(c);

                    Pair<Double, Double> p = new Pair<>();
                    Distribution result = Combinations.evaluate(fam.getNode(), jr, evidence, null, false, p);
                    double loglikelihood = p.second;

                    // A fully observed record leaves no variables in the evaluated result; any
                    // that remain mean missing data, and scoring stops.
                    if (result.getSortedVariables().size() != 0) {
                        throw new IllegalStateException("Missing data not supported");
                    }

                    // The score adds the log of the single remaining table value to the
                    // evaluation's log-likelihood; -2 and a table value of 0.5 give about -2.69.
                    double lscore = loglikelihood + Math.log(result.getTable().get(0));

                    ll[c] += lscore * evidence.getWeight();
                    ess[c] += evidence.getWeight();
                }
            }
        } finally {
            // The reader is closed even when scoring throws.
            if (r != null) {
                r.close();
            }
        }

        DoublePair[] output = new DoublePair[this.families.size()];
        for (int i = 0; i < output.length; i++) {
            output[i] = new DoublePair(ll[i], ess[i]);
        }

        return output;
    }

}
