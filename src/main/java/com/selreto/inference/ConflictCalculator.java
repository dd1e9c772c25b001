/*
 * Measures how much the entered evidence conflicts with itself by comparing the joint
 * log-likelihood against the log-likelihoods of each evidenced variable taken alone.
 * calculateConflict starts from the negated, weight-scaled joint log-likelihood. It then adds, for
 * every evidenced variable and time slice, the log-probability of that evidence under the
 * evidence-free model. Prior tables for discrete variables come from one shared evidence-free
 * query in queryDistributions and are cached per variable and time slice. Continuous evidence
 * without a cached distribution is scored by a separate single-variable query. The network monitor
 * callbacks drop the cache whenever the model changes, so the next call rebuilds it.
 */
package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.CollectionAction;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.NetworkMonitor;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.NodeDistributionKind;
import com.selreto.NoisyOrder;
import com.selreto.NoisyType;
import com.selreto.PropagationMethod;
import com.selreto.State;
import com.selreto.Table;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableValueType;

import java.util.ArrayList;
import java.util.List;

/**
 * Calculates evidence conflict on demand.
 */

final class ConflictCalculator implements NetworkMonitor {

    /**
     * Network being monitored; every callback on it clears the distribution cache.
     */
    private Network network;
    private InferenceFactory factory;
    /**
     * Prior distribution for each non-temporal variable, indexed by variable index; null for the
     * whole array until the first call after creation or invalidation.
     */
    private Distribution[] contemporalDistributions;
    private Distribution[][] timeDistributions; // variable index -> time
    private QueryOptions queryOptions;
    private QueryOutput queryOutput;
    /**
     * Inference engine, query options and output, created once on first use and reused; the engine
     * must hold no evidence between calls.
     */
    private Inference inference;
    /**
     * Scratch space for single-variable likelihood queries, sized to the node count when first
     * needed.
     */
    private MessagePropagator workspace;

    public ConflictCalculator(Network network, InferenceFactory factory) {
        this.network = network;
        this.factory = factory;

        // Registering as a monitor lets structural and distribution changes reset the cache.
        this.network.addMonitor(this);

        invalidateCache();
    }

    /**
     * Example: logLikelihood -3.0 with evidence weight 1 starts at 3.0; hard evidence on one
     * variable with prior probability 0.5 adds ln 0.5 ≈ -0.693, giving about 2.307.
     */
    public final double calculateConflict(double logLikelihood, Evidence evidence, Variable[] variables, int variableCount, QueryOptions options) throws InconsistentEvidenceException {

        // Cache arrays are sized to the current variable count, so rebuilding them after
        // invalidation picks up added or removed variables.
        if (contemporalDistributions == null) {

            // setup distribution cache
            contemporalDistributions = new Distribution[network.getVariables().size()];
            timeDistributions = new Distribution[network.getVariables().size()][];
        }

        // A joint log-likelihood of negative infinity means the evidence has zero probability, so
        // no finite conflict can be formed.
        if (EvidenceScope.isNegativeInfinity(logLikelihood)) {
            throw new InconsistentEvidenceException("Inconsistent evidence was detected, or underflow/overflow occurred during the calculation of the conflict measure.");
        }

        Integer terminalTime = options.getTerminalTime();

        if (options.getPropagation() == PropagationMethod.MAX)
            throw new UnsupportedOperationException("Conflict is not supported with max propagation (Most probable explanation, MPE).");

        // Dividing by the evidence weight before negating puts the joint term on the same scale as
        // the per-variable terms added below.
        double conflict = -(logLikelihood / evidence.getWeight());

        if (inference == null) {

            inference = factory.createInferenceEngine(network);

            queryOptions = factory.createQueryOptions();

            queryOutput = factory.createQueryOutput();
        }

        // findDistribution and queryLikelihood read the terminal time from this object's own
        // options, so the caller's value is copied in before any lookup.
        queryOptions.setTerminalTime(terminalTime);

        // All missing discrete priors must be in the cache before the loop below, because
        // discreteLikelihood throws if it finds none.
        queryDistributions(variables, variableCount, evidence);

        for (int i = 0; i < variableCount; i++) {

            Variable variable = variables[i];

            Node node = variable.getNode();
            TemporalType temporalType = node.getTemporalType();

            // Any non-temporal type, terminal included, is scored once with a null time.
            if (temporalType == TemporalType.TERMINAL || temporalType != TemporalType.TEMPORAL) {

                conflict += variableLogLikelihood(evidence, variable, null);

            } else {

                // A temporal variable passed in must have evidence somewhere, otherwise no time
                // range exists to scan.
                Integer maxTime = evidence.getMaxTime(variable);
                if (maxTime == null)
                    throw new IllegalStateException();

                // Time slices 0 through maxTime inclusive are scanned, and only slices that carry
                // evidence contribute.
                for (int time = 0; time <= maxTime; time++) {

                    EvidenceType evidenceType = evidence.getEvidenceType(variable, time);

                    if (evidenceType != EvidenceType.NONE) {
                        conflict += variableLogLikelihood(evidence, variable, time);
                    }
                }
            }
        }

        return conflict;
    }

    /**
     * Collects every discrete variable/time pair that has evidence but no cached prior, queries
     * them all at once, and stores the results in the cache.
     */
    private void queryDistributions(Variable[] variables, int variableCount, Evidence evidence) throws InconsistentEvidenceException {

        // calc probabilities

        inference.getQueryDistributions().clear();

        // Pending distributions are kept with their variable and time so that each result can be
        // filed under the right cache slot after the query.
        List<EvidenceWeightCalculator> list = new ArrayList<EvidenceWeightCalculator>();

        for (int i = 0; i < variableCount; i++) {

            Variable variable = variables[i];

            Node node = variable.getNode();
            TemporalType temporalType = node.getTemporalType();

            if (temporalType == TemporalType.TEMPORAL) {

                Integer maxTime = evidence.getMaxTime(variable);
                if (maxTime == null)
                    throw new IllegalStateException();

                for (int time = 0; time <= maxTime; time++) {

                    EvidenceType evidenceType = evidence.getEvidenceType(variable, time);

                    if (evidenceType == EvidenceType.NONE)
                        continue;

                    // Already cached priors are reused, so repeated calls only query new
                    // variable/time pairs.
                    Distribution distribution = findDistribution(variable, time);
                    if (distribution == null) {

                        // Only discrete variables are queried here; continuous ones are scored
                        // later through continuousLikelihood.
                        if (variable.getValueType() == VariableValueType.DISCRETE) {

                            // query discrete distribution
                            distribution = createDistribution(variable, time);
                            inference.getQueryDistributions().add(distribution);

                            list.add(new EvidenceWeightCalculator(variable, time, distribution));
                        }
                    }
                }

            } else {

                Distribution distribution = findDistribution(variable, null);
                if (distribution == null) {

                    if (variable.getValueType() == VariableValueType.DISCRETE) {

                        // query discrete distribution
                        distribution = createDistribution(variable, null);
                        inference.getQueryDistributions().add(distribution);

                        EvidenceScope.timeIndex(variable, null, network.getVariables().size());

                        list.add(new EvidenceWeightCalculator(variable, null, distribution));
                    }
                }
            }
        }

        QueryOptions options = queryOptions;
        // These flags are switched off for this internal evidence-free query, which only needs the
        // marginal distributions.
        options.setLogLikelihood(false);
        options.setConflict(false);

        // The engine must be empty of evidence so that the queried distributions are priors rather
        // than posteriors.
        if (inference.getEvidence().size() != 0)
            throw new IllegalStateException("evidence count should be zero");

        // The engine is not queried when every needed prior is already cached.
        if (list.size() > 0) {

            inference.query(options, queryOutput);

            // save distributions

            for (EvidenceWeightCalculator dl : list) {

                Variable variable = dl.variable;
                Integer time = dl.time;
                Distribution distribution = dl.distribution;

                Node node = variable.getNode();

                TemporalType temporalType = node.getTemporalType();

                if (temporalType == TemporalType.TERMINAL) {
                    // Terminal variables are filed under the current terminal time, the same slot
                    // findDistribution maps them to.
                    time = options.getTerminalTime();
                }

                if (temporalType == TemporalType.CONTEMPORAL || temporalType == TemporalType.INITIAL) {

                    contemporalDistributions[variable.getIndex()] = distribution;

                } else {

                    Distribution[] ds = timeDistributions[variable.getIndex()];

                    // The per-variable time array grows to at least 10 slots or time+1, copying
                    // old entries; e.g. time 3 on no array gives length 10, and time 12 on length
                    // 10 gives length 13.
                    if (ds == null || ds.length <= time) {

                        Distribution[] newDs = new Distribution[Math.max(time + 1, 10)];

                        if (ds != null) {

                            System.arraycopy(ds, 0, newDs, 0, ds.length);
                        }

                        // save
                        timeDistributions[variable.getIndex()] = newDs;

                        ds = newDs;
                    }

                    ds[time] = distribution;
                }
            }

            // free up instantiations
            inference.getQueryDistributions().clear();
        }
    }

    /**
     * Builds an empty distribution to query: a table for discrete variables, or for others a head
     * Gaussian over the node's distribution variables, shifted to the given time.
     */
    private static Distribution createDistribution(Variable variable, Integer time) {

        Distribution distribution;
        // query discrete distribution
        if (variable.getValueType() == VariableValueType.DISCRETE) {

            distribution = new Table(variable, time);

        } else {

            Node node = variable.getNode();
            Distribution d;

            if (time != null)
                d = node.getDistributions().findForTime(time);
            else
                d = node.getDistribution();

            distribution = new CLGaussian(d.getSortedVariables(), HeadTail.HEAD);

            if (time != null)
                ((CLGaussian) distribution).timeShift(time);
        }

        return distribution;
    }

    /**
     * Returns the cached prior for a variable and time, or null when none has been stored;
     * terminal variables always use the current terminal time.
     */
    private Distribution findDistribution(Variable variable, Integer time) {

        Distribution[] ds;

        Node node = variable.getNode();

        TemporalType temporalType = node.getTemporalType();

        if (temporalType == TemporalType.TERMINAL) {

            time = queryOptions.getTerminalTime();
        }

        if (temporalType == TemporalType.CONTEMPORAL || temporalType == TemporalType.INITIAL) {

            return contemporalDistributions[variable.getIndex()];

        } else {

            if ((ds = timeDistributions[variable.getIndex()]) == null)
                return null;

            // A time beyond the array's length simply has nothing cached yet.
            if (ds.length <= time)
                return null;

            return ds[time];
        }
    }

    /**
     * Sends the variable to the discrete or the continuous scorer according to its value type.
     */
    private double variableLogLikelihood(Evidence evidence, Variable variable, Integer time) {

        EvidenceType et = evidence.getEvidenceType(variable, time);

        if (variable.getValueType() == VariableValueType.DISCRETE) {

            return discreteLikelihood(evidence, variable, time, et);

        } else {

            return continuousLikelihood(evidence, variable, time);
        }
    }

    /**
     * Uses a cached Gaussian when one exists; otherwise it scores the evidence with a dedicated
     * query.
     */
    private double continuousLikelihood(Evidence evidence, Variable variable, Integer time) {

        Distribution distribution = findDistribution(variable, time);
        if (distribution == null) {

            return queryLikelihood(evidence, variable, time);
        }

        return gaussianLikelihood(evidence, variable, time, (CLGaussian) distribution);
    }

    /**
     * Copies only this variable's evidence at this time into the empty engine and computes its
     * log-likelihood alone.
     */
    private double queryLikelihood(Evidence evidence, Variable variable, Integer time) {

        // Other evidence left in the engine would turn this into a joint likelihood rather than a
        // single-variable one.
        if (inference.getEvidence().size() != 0)
            throw new IllegalStateException();

        try {

            inference.getEvidence().copy(evidence, variable, time);

            if (workspace == null) {

                workspace = new MessagePropagator(network.getNodes().size());
            }

            NodeList targetNodes = new NodeList(0);
            IntegerList targetTimes = new IntegerList(0);

            Variable[] v = new Variable[] { variable };

            // The evidence time horizon and target nodes are derived from the single variable, so
            // only the parts of the network it needs are propagated.
            Integer maxTime = EvidenceScope.maxEvidenceTime(inference.getEvidence(), v, 1, queryOptions.getTerminalTime());

            EvidenceScope.collectQueryNodes(inference.getEvidence(), v, 1, maxTime, targetNodes, targetTimes, network, queryOptions.getPropagation());

            CellSet target = new CellSet(network.getNodes().size());

            return EvidenceWeightCalculator.computeWeight(network, queryOptions, workspace, inference.getEvidence(), target, targetNodes.items, targetTimes.items, targetNodes.size, maxTime, true);

        } finally {
            // The copied evidence is removed even if the computation throws, so the engine returns
            // to the empty state the other methods require.
            inference.getEvidence().clear(variable, time);
        }
    }

    /**
     * Instantiates the Gaussian head at the observed value and returns the log scale term minus
     * the log of the remaining table mass.
     */
    private static double gaussianLikelihood(Evidence evidence, Variable variable, Integer time, CLGaussian d) {

        Double value = evidence.get(variable, time);

        Pair<Double, Double> pair = new Pair<Double, Double>();

        CLGaussian r = EvidenceScope.instantiateHead(d, pair, variable, time, value);

        double first = pair.first;
        double logSigma = pair.second;

        double portion = r.getTable().sum();

        return logSigma - Math.log(portion);
    }

    /**
     * Hard evidence scores the log prior probability of the observed state; soft evidence scores
     * the log of the likelihood-weighted prior sum.
     */
    private double discreteLikelihood(Evidence evidence, Variable variable, Integer time, EvidenceType evidenceType) {

        Distribution distribution = findDistribution(variable, time);
        if (distribution == null)
            throw new IllegalStateException();

        if (evidenceType == EvidenceType.HARD) {

            Integer state = evidence.getState(variable, time);

            double p = distribution.getTable().get(state);

            return Math.log(p);

        } else if (evidenceType == EvidenceType.SOFT) {

            double sum = 0;

            double[] likelihoods = new double[variable.getStates().size()];

            evidence.getStates(variable, likelihoods, time);

            // Example: likelihoods [1, 0.5] with prior [0.2, 0.8] sum to 0.2 + 0.4 = 0.6, giving
            // ln 0.6 ≈ -0.511.
            for (int state = 0; state < distribution.getTable().size(); state++) {

                double p = likelihoods[state];
                double q = distribution.getTable().get(state);

                sum = sum + (p * q);
            }

            return Math.log(sum);

        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * This and each of the following callbacks clear the whole cache, whatever the kind of change,
     * because any of them can change the priors.
     */
    @Override
    public final void variableCollectionChange(int index, Variable add, Variable remove, CollectionAction action, boolean complete) {

        invalidateCache();
    }

    @Override
    public final void statesCollectionChange(Variable variable, int index, State add, State remove, CollectionAction action, boolean complete) {

        invalidateCache();
    }

    @Override
    public final void nodeCollectionChange(int index, Node add, Node remove, CollectionAction action, boolean complete) {

        invalidateCache();
    }

    @Override
    public final void linkCollectionChange(int index, Link add, Link remove, CollectionAction action, boolean complete) {

        invalidateCache();
    }

    @Override
    public final void distributionChanged(Node node, NodeDistributionKey key, NodeDistributionKind kind, Distribution newDistribution, Distribution oldDistribution) {

        invalidateCache();
    }

    @Override
    public final void noisyNodeTypeChanged(Node node, NoisyType newNoisyType, NoisyType oldNoisyType) {

        invalidateCache();
    }

    @Override
    public final void noisyOrderChanged(Link link, NoisyOrder newNoisyOrder, NoisyOrder oldNoisyOrder) {

        invalidateCache();
    }

    /**
     * Nulling the arrays makes the next calculateConflict allocate fresh ones and query every
     * needed prior again.
     */
    private void invalidateCache() {

        contemporalDistributions = null;
        timeDistributions = null;
    }
}
