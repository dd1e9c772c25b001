/*
 * Computes comparison and distance results for enabled query distributions by running one extra
 * inference over copies of them, then comparing each original with its copy. runComparisons
 * gathers the copies into a map keyed by query and builds an inference engine, query options and
 * output from the factory the first time they are needed. It copies the caller's options with log
 * likelihood and conflict switched off, loads the evidence and runs a single query. Each query
 * then gets a KL or JS divergence as its distance. When a comparison is set, each table entry is
 * replaced by the lift ratio or difference, and for CLGaussian originals so is each mean,
 * covariance and weight.
 */
package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.Network;
import com.selreto.NotInDomainException;
import com.selreto.PropagationMethod;
import com.selreto.statistics.JensenShannon;
import com.selreto.statistics.KullbackLeibler;
import com.selreto.statistics.LogarithmBase;

import java.util.HashMap;
import java.util.Map;

final class ComparisonQueryRunner {

    /**
     * Created on the first call that has something to compare, together with queryOptions and
     * queryOutput, and then reused by later calls.
     */
    private Inference inference;
    private InferenceFactory factory;
    private Network network;
    private QueryOptions queryOptions;
    private QueryOutput queryOutput;

    public ComparisonQueryRunner(Network networkIn, InferenceFactory factoryIn) {
        this.network = networkIn;
        this.factory = factoryIn;
    }

    /**
     * Returns without running inference when no enabled query asks for a comparison or distance
     * over at least one variable; otherwise results are written back into each such query's own
     * distribution and distance.
     */
    public final void runComparisons(QueryDistributionCollection list, QueryOptions options, Evidence evidence) throws InconsistentEvidenceException {

        Map<QueryDistribution, Distribution> map = null;

        int count = list.size();

        for (int i = 0; i < count; i++) {

            QueryDistribution query = list.get(i);

            if (!query.getIsEnabled()) {
                continue;
            }

            if (query.getComparison() != QueryComparison.NONE || query.getQueryDistance() != QueryDistance.NONE) {

                Distribution d = query.getDistribution();

                // Distributions with no variables are skipped, so they get neither a distance nor
                // a comparison.
                if (d.getSortedVariables().size() != 0) {

                    // The engine writes its results into this copy, and the original is compared
                    // against it afterwards.
                    Distribution clone = d.copy();
                    if (map == null) {

                        if (this.inference == null) {
                            this.inference = this.factory.createInferenceEngine(this.network);
                            this.queryOptions = this.factory.createQueryOptions();
                            this.queryOutput = this.factory.createQueryOutput();
                        }

                        // Clearing before the first add makes sure only the copies added during
                        // this call are queried.
                        this.inference.getQueryDistributions().clear();
                        map = new HashMap<QueryDistribution, Distribution>();
                    }
                    this.inference.getQueryDistributions().add(clone);
                    map.put(query, clone);
                }
            }
        }

        // The map stays null only when the loop found no eligible query, so there is nothing to
        // run.
        if (map == null) {
            return;
        }

        // MAX propagation is rejected only after collection, so a list with no eligible query
        // never reaches this check.
        if (options.getPropagation() == PropagationMethod.MAX) {
            throw new UnsupportedOperationException("Comparison queries and distance queries are not supported with max propagation (Most Probable Explanation, MPE).");
        }

        EvidenceScope.copyQueryOptions(options, this.queryOptions, true);

        // Only the query distributions are needed from this run, so the extra likelihood and
        // conflict outputs are disabled.
        this.queryOptions.setLogLikelihood(false);
        this.queryOptions.setConflict(false);
        this.queryOptions.setInconsistentEvidenceMode(InconsistentEvidenceMode.QUERY_OPTIMIZED); // ALL_EVIDENCE needs the log likelihood, off here

        // With null evidence the engine's evidence is cleared, so nothing from an earlier call
        // carries over.
        if (evidence != null) {
            this.inference.getEvidence().copy(evidence);
        } else {
            this.inference.getEvidence().clear();
        }

        this.inference.query(queryOptions, queryOutput);

        for (Map.Entry<QueryDistribution, Distribution> e : map.entrySet()) {

            QueryDistribution qd = e.getKey();
            Distribution qd_distribution = qd.getDistribution();
            Distribution alternateDistribution = e.getValue();

            // Both casts are null for discrete distributions; alternateCg is read only inside the
            // block guarded by qd_distributionCg.
            CLGaussian qd_distributionCg = qd_distribution instanceof CLGaussian ? (CLGaussian) qd_distribution : null;
            CLGaussian alternateCg = alternateDistribution instanceof CLGaussian ? (CLGaussian) alternateDistribution : null;

            switch (qd.getQueryDistance()) {
                case NONE:
                    qd.setDistance(null);
                    break;
                case K_L_DIVERGENCE:
                    // Divergence is taken from the copy to the original in natural log units; a
                    // NotInDomainException leaves the distance null instead of failing the call.
                    try {
                        qd.setDistance(KullbackLeibler.divergence(alternateDistribution, qd_distribution, LogarithmBase.NATURAL));
                    } catch (NotInDomainException ex) {
                        qd.setDistance(null);
                    }
                    break;
                // Base two logarithms give the Jensen-Shannon value in bits.
                case J_S_DIVERGENCE_BITS:
                    try {
                        qd.setDistance(JensenShannon.divergence(alternateDistribution, qd_distribution, LogarithmBase.TWO));
                    } catch (NotInDomainException ex2) {
                        qd.setDistance(null);
                    }
                    break;

                // Any distance kind not listed throws here, before the remaining entries are
                // processed.
                default:
                    throw new UnsupportedOperationException();
            }

            // The comparison runs after the distance, so the distance is computed from the
            // original values before they are overwritten.
            if (qd.getComparison() != QueryComparison.NONE) {
                int length = qd_distribution.getTable().size();

                // Tables are matched position by position, which relies on the copy keeping the
                // original's variable order.
                for (int i = 0; i < length; i++) {

                    double d1 = qd_distribution.getTable().get(i);
                    double d2 = alternateDistribution.getTable().get(i);

                    // For example, an original of 0.3 and a copy of 0.2 give a lift of 1.5 or a
                    // difference of 0.1.
                    double newValue = applyComparison(d1, d2, qd.getComparison());
                    qd_distribution.getTable().set(i, newValue);

                    if (qd_distributionCg != null) {

                        // For each discrete cell i, every continuous head j has its mean, its
                        // covariance row over all heads and its weight row over all tails compared
                        // in the same way.
                        for (int j = 0; j < qd_distributionCg.getSortedContinuousHead().size(); j++) {

                            double m1 = qd_distributionCg.getMean(i, j);
                            double m2 = alternateCg.getMean(i, j);

                            qd_distributionCg.setMean(i, j, applyComparison(m1, m2, qd.getComparison()));

                            for (int j2 = 0; j2 < qd_distributionCg.getSortedContinuousHead().size(); j2++) {

                                double c1 = qd_distributionCg.getCovariance(i, j, j2);
                                double c2 = alternateCg.getCovariance(i, j, j2);

                                qd_distributionCg.setCovariance(i, j, j2, applyComparison(c1, c2, qd.getComparison()));

                            }

                            for (int k = 0; k < qd_distributionCg.getSortedContinuousTail().size(); k++) {

                                double w1 = qd_distributionCg.getWeight(i, j, k);
                                double w2 = alternateCg.getWeight(i, j, k);

                                qd_distributionCg.setWeight(i, j, k, applyComparison(w1, w2, qd.getComparison()));
                            }
                        }
                    }
                }
            }
        }
        // Removing the copies means the next call starts with no query distributions from this
        // one.
        this.inference.getQueryDistributions().clear();
    }

    /**
     * LIFT divides the original by the copy, so a zero in the copy yields infinity or NaN under
     * Java double rules rather than an exception; any other kind throws.
     */
    private static double applyComparison(double d1, double d2, QueryComparison comparison) {
        switch (comparison) {
            case LIFT:
                return d1 / d2;
            case DIFFERENCE:
                return d1 - d2;
            default:
                throw new UnsupportedOperationException();
        }
    }
}
