/*
 * Draws one forward sample at a time from a network, visiting nodes in topological order and
 * weighting each sample by how likely the fixed data is under it. The constructor sorts the nodes
 * once and splits them into groups by temporal type. sample() clears the output, fills the
 * time-zero groups, then the temporal nodes for each time step up to the sequence limit, then the
 * terminal nodes at the last step. It sums a natural-log weight as it goes and finally blanks
 * values at random. setFixedData installs the fixed data and resets the recorder and Cholesky
 * cache; a network monitor makes the instance refuse to sample once the network changes.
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
import com.selreto.State;
import com.selreto.Table;
import com.selreto.TableAccessor;
import com.selreto.TemporalType;
import com.selreto.TopologicalSort;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;
import com.selreto.VariableKind;
import com.selreto.VariableValueType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Each instance is bound to one network and keeps its caches and fixed data between calls, so
 * state carries over from one sample() call to the next.
 */
final class NetworkSampler {
    private Network network;
    /**
     * Fixed data, held as a DefaultEvidence copy made by setFixedData. It is passed as the second
     * evidence argument of sampleNodes, so inside the static helpers it goes by the name
     * tempEvidence.
     */
    private Evidence evidence;
    /**
     * Created only by setFixedData, so it is null until then and every recording call is skipped.
     * While unsealed it collects values, log weights and times; once sealed, sample() adds its
     * initial log weight and may resume from its stored time.
     */
    private SampleRecorder recorder;
    private TableCache tableCache;
    /**
     * Filled by the constructor from a single topological sort, so each array keeps parents ahead
     * of their children.
     */
    private Node[] contemporalNodes;
    private Node[] temporalNodes;
    private Node[] initialNodes;
    private Node[] terminalNodes;

    /**
     * Registered on the network in the constructor. Any structural, state, distribution or
     * noisy-setting change flips it for good.
     */
    private NetworkChangeMonitor monitor = new NetworkChangeMonitor();

    /**
     * Caches Cholesky factors keyed by node, time index and Gaussian row. It is sized by the node
     * count and rebuilt in setFixedData.
     */
    private NoisyNodeExpander matrixCache;
    /**
     * Maps a multi-row CLGaussian to single-row extracts keyed by row index. extractGaussianRow
     * fills it and nothing clears it, so it grows with every distinct row sampled.
     */
    private Map<CLGaussian, Map<Integer, CLGaussian>> gaussianRowCache = new HashMap<>();
    /**
     * One TableAccessor per table, built lazily by sampleTable to turn sampled states into a row
     * index.
     */
    private Map<Table, TableAccessor> tableAccessors = new HashMap<>();

    /**
     * Starts without fixed data; call setFixedData to install it.
     */
    public NetworkSampler(Network network) {
        this(network, null);
    }

    private NetworkSampler(Network network, Evidence evidence) {
        if (network == null) {
            throw new NullPointerException("network");
        }

        this.network = network;
        // Registering before anything else means later edits to the network are always seen by
        // sample().
        this.network.addMonitor(monitor);

        matrixCache = new NoisyNodeExpander(this.network.getNodes().size());
        tableCache = null;

        // One sort serves every group below, so a group's order is a sub-order of the full
        // topological order.
        Node[] ordered = TopologicalSort.sort(this.network);

        List<Node> contemporal = new ArrayList<Node>();
        List<Node> temporal = new ArrayList<Node>();
        List<Node> initial = new ArrayList<Node>();
        List<Node> terminal = new ArrayList<Node>();

        for (Node node : ordered) {
            switch (node.getTemporalType()) {
                // initial nodes are sampled at time zero with the contemporal nodes, in one
                // topological order, as either may be the other's parent
                case INITIAL:
                case CONTEMPORAL:
                    contemporal.add(node);
                    break;
                case TEMPORAL:
                    temporal.add(node);
                    break;
                case TERMINAL:
                    terminal.add(node);
                    break;
            }
        }

        this.contemporalNodes = contemporal.toArray(new Node[contemporal.size()]);
        this.temporalNodes = temporal.toArray(new Node[temporal.size()]);
        this.terminalNodes = terminal.toArray(new Node[terminal.size()]);
        this.initialNodes = initial.toArray(new Node[initial.size()]);

    }

    /**
     * Overwrites sampleData with a new sample and its log weight. Throws if the network has
     * changed since construction, on null arguments, or if temporal or terminal nodes exist and no
     * limit is set. Random draws come from the given generator, in node order and then for
     * omission.
     */
    public final void sample(Evidence sampleData, Random random, InferenceOptionsHolder options) throws InconsistentEvidenceException {
        if (monitor.isModified()) {
            throw new IllegalStateException("Network has been modified.  This instance can no longer be used.");
        }

        if (sampleData == null) {
            throw new NullPointerException("sampleData");
        }

        if (options == null) {
            throw new NullPointerException("options");
        }

        if (temporalNodes.length > 0 || terminalNodes.length > 0) {
            if (options.getLimit() == null) {
                throw new IllegalArgumentException("Sequence length must be specified for networks with temporal or terminal nodes.");
            }
        }

        //clear weight from previous calls
        sampleData.clear();

        // The log weight is rebuilt from zero and set at the end, so clear() must have left the
        // weight at 1.
        if (sampleData.getWeight() != 1) {
            throw new IllegalStateException("Weight was not reset to 1");
        }
        // Sums natural-log weight terms from every group, which amounts to multiplying their
        // likelihood factors.
        double logWeight = 0;

        int startIndex = 0;

        // A sealed recorder replays a recorded start. Its initial log weight is added, and
        // temporal sampling resumes at its stored time instead of zero.
        if (recorder != null && recorder.isSealed()) {
            logWeight += recorder.recordInitial(sampleData);
            if (recorder.getTime() != null) {
                startIndex = recorder.getTime();
            }
        }

        if (initialNodes.length > 0) {
            logWeight += sampleNodes(sampleData, evidence, recorder, null, gaussianRowCache, tableAccessors, initialNodes, 0, matrixCache, random);
        }
        if (contemporalNodes.length > 0) {
            logWeight += sampleNodes(sampleData, evidence, recorder, null, gaussianRowCache, tableAccessors, contemporalNodes, 0, matrixCache, random);
        }

        // With no limit, limit stays 0 and the temporal loop does not run; the check above allows
        // that only when there are no temporal or terminal nodes.
        int limit = 0;
        if (options.getLimit() != null) {
            limit = options.getLimit();
        }

        // Each step samples every temporal node at that time. For example, startIndex 0 and limit
        // 3 give steps 0, 1 and 2.
        for (int time = startIndex; time < limit; ++time) {
            logWeight += sampleNodes(sampleData, evidence, recorder, null, gaussianRowCache, tableAccessors, temporalNodes, time, matrixCache, random);
        }

        if (terminalNodes.length > 0) {
            if (limit <= 0) {
                throw new IllegalArgumentException("Sampling of terminal nodes requires a sequence length of at least one.");
            }
            // Terminal nodes are sampled once, at the last step. With limit 3 that is time 2.
            logWeight += sampleNodes(sampleData, evidence, recorder, null, gaussianRowCache, tableAccessors, terminalNodes, limit - 1, matrixCache, random);
        }

        sampleData.setLogWeight(logWeight);

        // p is the chance that a value is blanked. With a default weight it is drawn uniformly
        // between the default (minimum) and the weight (maximum); for example, 0.1 and 0.3 with
        // nextDouble 0.5 give p = 0.2.
        double p = options.getWeight();
        if (options.getDefaultWeight() != null) {
            if (options.getDefaultWeight() > options.getWeight()) {
                throw new IllegalArgumentException("The minimum missing data probability cannot be greater than the maximum");
            }
            p = options.getDefaultWeight() + (options.getWeight() - options.getDefaultWeight()) * random.nextDouble();
        }

        // randomly omit
        if (p > 0) {
            // Variables listed in options.getItems() and function variables are never blanked. A
            // temporal variable is tested separately at each time 0 to limit-1; any other variable
            // is tested once.
            for (int v=0; v<network.getVariables().size(); ++v) {
                Variable variable = network.getVariables().get(v);
                if (!options.getItems().contains(variable) && variable.getKind() != VariableKind.FUNCTION) {
                    if (variable.getNode().getTemporalType() == TemporalType.TEMPORAL) {

                        for (int t=0; t < limit; ++t) {
                            if (random.nextDouble() < p) {
                                sampleData.set(variable, null, t);
                            }
                        }

                    }
                    else {
                        if (random.nextDouble() < p) {
                            sampleData.set(variable, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Validates and installs fixed data, or clears it when null. A DO intervention on any
     * variable, at any time, is rejected. Either way, the Cholesky cache and recorder are
     * replaced.
     */
    public final void setFixedData(Evidence fixedData) {
        if (fixedData != null) {
            if (fixedData.getNetwork() != network) {
                throw new IllegalArgumentException("fixed data corresponds to a different network");
            }

            Variable[] items = new Variable[fixedData.size()];
            fixedData.getVariables(items);
            for (Variable variable : items) {
                EvidenceTypes types = fixedData.getEvidenceTypes(variable);
                if (types.getInterventionType() == InterventionType.DO) {
                    throw new UnsupportedOperationException("Data sampling not currently supported with interventions.");
                }
                // NONE, HARD and SOFT pass here without change; only TEMPORAL needs a per-time
                // check for interventions. Any other type is an error.
                switch (types.getEvidenceType()) {
                    case NONE:
                        break;
                    case HARD:
                        break;
                    case SOFT:
                        break;
                    case TEMPORAL:
                        Integer maxTime = fixedData.getMaxTime(variable);
                        // Times run from 0 through maxTime inclusive.
                        for (int time = 0; time <= maxTime; ++time) {
                            types = fixedData.getEvidenceTypes(variable, time);
                            if (types.getInterventionType() == InterventionType.DO) {
                                throw new UnsupportedOperationException("Data sampling not currently supported with interventions.");
                            }
                        }
                        break;
                    default:
                        throw new IllegalStateException();
                }
            }
        }
        //create a new matrix cache for each new fixedData object
        matrixCache = new NoisyNodeExpander(network.getNodes().size());

        // A fresh recorder replaces any earlier one, even when fixedData is null.
        recorder = new SampleRecorder(network);

        if (fixedData == null) {
            evidence = null;
        } else {
            // An existing DefaultEvidence is reused by copying into it; otherwise a new one is
            // built from fixedData.
            if (evidence == null) {
                evidence = new DefaultEvidence(fixedData);
            } else {
                evidence.copy(fixedData);
            }
        }

    }

    /**
     * Conditions a single-row Gaussian on hard evidence for the given contexts. A head with
     * evidence is removed via instantiateHead, which also gives a log-weight term added to weight.
     * A tail with evidence is instantiated as a fixed value. Variables already set in
     * aggregateEvidence are skipped, and applied values are copied into it.
     */
    private static CLGaussian applyEvidenceToGaussian(CLGaussian dist, Evidence evidence, Evidence aggregateEvidence, SampleRecorder recorder, final int sampleTimeOffset, VariableContextCollection tail, Ref<Double> weight) {

        if (dist.getTable().size() != 1) {
            throw new IllegalStateException();
        }

        double w = 0;

        // Walks the contexts from last to first.
        for (int i = tail.size() - 1; i >= 0; --i) {

            final VariableContext context = tail.get(i);
            Variable item = context.getVariable();

            final Integer sampleTime = context.getTime();
            Integer evidenceTime = sampleTime;
            // Context times are relative to the sampled step. A context at time 1 with offset 4
            // reads evidence at time 5, while instantiation still uses the relative time 1.
            if (evidenceTime != null) {
                evidenceTime += sampleTimeOffset;
            }

            EvidenceTypes types;
            types = evidence.getEvidenceTypes(item, evidenceTime);

            if (types.getInterventionType() == InterventionType.DO) {
                throw new UnsupportedOperationException("Data sampling not currently supported with interventions.");
            }
            if (isHardEvidence(types.getEvidenceType())) {
                // only apply evidence if not specified in the aggregate evidence
                if (aggregateEvidence == null || aggregateEvidence.get(item, evidenceTime) == null) {
                    double evidenceValue = evidence.get(item, evidenceTime);
                    if (context.getHeadTail() == HeadTail.HEAD) {

                        Pair<Double, Double> pair = new Pair<Double, Double>();

                        // pair.second receives the head's log-weight term, which is summed into w.
                        dist = EvidenceScope.instantiateHead(dist, pair, context.getVariable(), sampleTime, evidenceValue);

                        double mean = pair.first;
                        double expected = pair.second;

                        w += expected;

                        // Only an unsealed recorder stores the value and its log weight.
                        if (recorder != null && !recorder.isSealed()) {
                            recorder.recordValue(context.getVariable(), evidenceTime, evidenceValue);
                            recorder.recordLogWeight(expected);
                        }
                    } else {
                        // A tail value with evidence becomes a constant in the conditional
                        // Gaussian.
                        dist = dist.instantiate(item, evidenceValue, sampleTime);
                    }
                    if (aggregateEvidence != null) {
                        // copy the value into the aggregate evidence
                        aggregateEvidence.set(item, evidenceValue, evidenceTime);
                    }

                }
            }
        }

        weight.value = w;
        return dist;
    }

    /**
     * Returns true only for HARD and false for NONE. Soft evidence is unsupported, and TEMPORAL is
     * rejected because callers ask for types at a given time.
     */
    private static boolean isHardEvidence(EvidenceType evidenceType) {
        switch (evidenceType) {
            case NONE:
                return false;
            case HARD:
                return true;
            case SOFT:
                throw new UnsupportedOperationException("Data sampling does not currently support soft/virtual evidence.");
            case TEMPORAL:
                throw new IllegalStateException("Temporal evidence type unexpected.");
            default:
                throw new UnsupportedOperationException("Evidence type not recognized.");
        }
    }

    /**
     * Samples each node of the given order at timeIndex and returns the summed log weight. Here
     * evidence is the sample being built, which receives every drawn state and value, and
     * tempEvidence is the fixed data, whose hard values are imposed and weighted. Topological
     * order means parents are already in the sample when a child is drawn.
     */
    private static double sampleNodes(Evidence evidence, Evidence tempEvidence, SampleRecorder recorder, TableCache tableCache, Map<CLGaussian, Map<Integer, CLGaussian>> gaussianRowCache, Map<Table, TableAccessor> tableAccessors, Node[] order, int timeIndex, NoisyNodeExpander expander, Random random) throws InconsistentEvidenceException {
        double logWeight = 0;

        // sample
        for (int ocount = 0; ocount < order.length; ++ocount) {
            Node node = order[ocount];
            // Function nodes are skipped; they add no state and no weight.
            if (EvidenceScope.isFunctionNode(node, true)) {
                continue;
            }
            if (node.getDistributionOptions().getNoisyType() != NoisyType.NONE) {
                logWeight += sampleNoisyNode(evidence, tempEvidence, recorder, tableCache, timeIndex, random, node);
            } else {

                Distribution dist = node.getDistributions().findForTime(timeIndex);
                if (dist == null) {
                    throw new IllegalStateException(String.format("One or more distributions are not specified for node [%s]", node.getName()));
                }

                CLGaussian gaussian = dist instanceof CLGaussian ? (CLGaussian) dist : null;

                Pair<Integer, Double> pair = new Pair<Integer, Double>();

                // store is true for CLGaussians, so pair.first receives the row index matching the
                // sampled discrete states.
                sampleTable(dist.getTable(), evidence, tempEvidence, recorder, tableCache, tableAccessors, timeIndex, random, gaussian != null, pair);


                Integer gaussianRow = pair.first;
                logWeight += pair.second;


                if (gaussian != null) {
                    // A Gaussian with more than one row is reduced to the row chosen by its
                    // discrete parents.
                    if (gaussian.getTable().size() != 1) {
                        // extract the row for the sampled discrete states
                        gaussian = extractGaussianRow(gaussianRow, gaussian, gaussianRowCache);
                    }

                    // apply evidence to the tail variables
                    Ref<Double> weight = new Ref<Double>();
                    // Continuous parents are already in the sample, so conditioning on them turns
                    // the tail into constants. The weight of this pass is not used.
                    gaussian = applyEvidenceToGaussian(gaussian, evidence, null, recorder, timeIndex, gaussian.getSortedContinuousTail(), weight);

                    // When the recorder is sealed, head values already present in the sample are
                    // instantiated as well.
                    if (recorder != null && recorder.isSealed()) {

                        Ref<Double> weight2 = new Ref<Double>();
                        // also apply evidence to the head variables
                        gaussian = applyEvidenceToGaussian(gaussian, evidence, null, recorder, timeIndex, gaussian.getSortedContinuousHead(), weight2);
                    }

                    if (tempEvidence != null && tempEvidence.size() > 0) {
                        // note evidence gets modified

                        Ref<Double> ei = new Ref<Double>();
                        // Fixed-data head values are conditioned on and their weight is kept.
                        // Passing the sample as aggregate evidence skips heads the sample already
                        // holds and copies the applied values into it.
                        gaussian = applyEvidenceToGaussian(gaussian, tempEvidence, evidence, recorder, timeIndex, gaussian.getSortedContinuousHead(), ei);
                        logWeight += ei.value;
                    }

                    // Heads left after the passes above still need to be drawn.
                    if (gaussian.getSortedContinuousHead().size() > 0) {
                        if (recorder != null && !recorder.isSealed()) {
                            recorder.recordTime(timeIndex);
                        }


                        // heads with zero variance are set to their mean and then instantiated

                        int count;
                        // A zero variance would put a zero on the covariance diagonal, which is
                        // not positive-definite, so those heads are set to their mean and removed
                        // before factoring. The helper needs every tail already instantiated,
                        // which the parents-first order supplies.
                        if ((count = fixZeroVarianceHeads(gaussian, 0, evidence, timeIndex)) > 0) {
                            Ref<Double> weight2 = new Ref<Double>();
                            gaussian = applyEvidenceToGaussian(gaussian, evidence, null, recorder, timeIndex, gaussian.getSortedContinuousHead(), weight2);
                        }


                        // look up the cached Cholesky factor

                        Ref<double[][]> cf = new Ref<double[][]>();
                        // Factors are reused per node, time index and row, so the costly
                        // decomposition runs once per key.
                        boolean found = expander.lookup(node, timeIndex, gaussianRow, cf);
                        double[][] factor = cf.value;

                        if (!found) {
                            Ref<Boolean> factored = new Ref<Boolean>();
                            factor = EvidenceScope.choleskyFactor(gaussian, 0, factored);
                            if (!factored.value) {
                                throw new IllegalStateException(String.format("Invalid Gaussian distribution row [%s].  The covariance matrix is not Symmetric Positive-Definite (SPD).", gaussianRow));
                            }
                            expander.store(node, timeIndex, gaussianRow, factor);
                        }

                        // sampleGaussian writes the drawn head values into the sample; a false
                        // result is reported as inconsistent evidence.
                        if (!EvidenceScope.sampleGaussian(gaussian, 0, factor, evidence, timeIndex, random)) {
                            throw new InconsistentEvidenceException();
                        }

                    }
                }
            }
        }

        return logWeight;
    }

    /**
     * Builds a single-row CLGaussian over the continuous variables, holding one row's means,
     * covariances and tail weights. The result is cached in gaussianRowCache under the
     * distribution and row; asking again for row 2 returns the same object.
     */
    private static CLGaussian extractGaussianRow(int gaussianRow, CLGaussian dist, Map<CLGaussian, Map<Integer, CLGaussian>> gaussianRowCache) {
        // A one-row distribution is already in the right shape, and only row 0 is valid for it.
        if (dist.getTable().size() == 1) {
            if (gaussianRow != 0) {
                throw new IllegalStateException();
            }
            return dist;
        }

        Map<Integer, CLGaussian> map = gaussianRowCache.get(dist);
        if (map != null) {
            CLGaussian sub = map.get(gaussianRow);
            if (sub != null) {
                return sub;
            }
        } else {
            map = new HashMap<Integer, CLGaussian>();
            gaussianRowCache.put(dist, map);
        }

        List<VariableContext> continuousVariables = new ArrayList<VariableContext>();
        for (VariableContext context : dist.getSortedVariables()) {
            if (context.getVariable().getValueType() == VariableValueType.CONTINUOUS) {
                continuousVariables.add(context);
            }
        }

        CLGaussian result = new CLGaussian(continuousVariables);
        // The single discrete entry is given value 1.
        result.getTable().set(0, 1);
        int h = dist.getSortedContinuousHead().size();
        int t = dist.getSortedContinuousTail().size();
        for (int i=0; i<h; ++i) {
            result.setMean(0, i, dist.getMean(gaussianRow, i));

            // Only the lower triangle, with j up to i, is copied from the symmetric covariance.
            for (int j=0; j<=i; ++j) {
                double σ = dist.getCovariance(gaussianRow, i, j);
                result.setCovariance(0, i, j, σ);
            }

            for (int v=0; v<t; ++v) {
                double w = dist.getWeight(gaussianRow, i, v);
                result.setWeight(0, i, v, w);
            }
        }

        map.put(gaussianRow, result);

        return result;
    }

    // sets each head variable with zero variance to its mean, returns how many were set
    private static int fixZeroVarianceHeads(CLGaussian gaussian, int row, Evidence evidence, int sampleTimeOffset) {
        if (gaussian.getSortedContinuousTail().size() > 0) {
            throw new IllegalStateException("Invalid when tail variables exist");
        }
        int count = 0;
        for (int i = 0; i < gaussian.getSortedContinuousHead().size(); ++i) {
            // Only variances exactly equal to 0.0 are caught; small positive ones are left for the
            // Cholesky step.
            if (gaussian.getVariance(0, i) == 0.0) {
                VariableContext context = gaussian.getSortedContinuousHead().get(i);
                Integer evidenceTime = context.getTime();
                if (evidenceTime != null) {
                    evidenceTime += sampleTimeOffset;
                }
                // The mean is written into the evidence passed in, which the callers supply as the
                // sample.
                evidence.set(gaussian.getSortedContinuousHead().get(i).getVariable(), gaussian.getMean(0, i), evidenceTime);
                count++;
            }
        }
        return count;
    }

    /**
     * Samples the discrete variables of a table that have no value yet and puts the log weight in
     * pair.second. When store is set, pair.first is the table row matching the final states of all
     * its variables.
     */
    private static void sampleTable(Table table, Evidence evidence, Evidence tempEvidence, SampleRecorder recorder, TableCache tableCache, Map<Table, TableAccessor> tableAccessors, int timeIndex, Random random, boolean store, Pair<Integer, Double> pair) throws InconsistentEvidenceException {
        pair.first = null;

        // An empty table needs no draw; it yields row 0 when stored and zero weight.
        if (table.getSortedVariables().size() == 0) {
            //no samplable variables in table - no sampling required
            if (store) {
                pair.first = 0;
            }
            pair.second = 0.0;
            return;
        }
        pair.second = 0.0;
        // apply evidence to node's table
        Table instantiated = table;
        Ref<Double> weight = new Ref<Double>();
        // The first pass fixes variables already in the sample, without scaling and possibly
        // through tableCache. The second applies fixed data with scaling, skipping anything the
        // sample holds and copying the rest into it.
        instantiated = applyEvidenceToTable(instantiated, evidence, null, timeIndex, null, tableCache, false, weight);
        Ref<Double> logWeightRef = new Ref<Double>();
        instantiated = applyEvidenceToTable(instantiated, tempEvidence, evidence, timeIndex, recorder, null, true, logWeightRef);
        double logWeight = logWeightRef.value;
        pair.second += logWeight;
        // instantiated table may contain no samplable variables here if all have evidence set

        if (instantiated.getSortedVariables().size() > 0) {
            // Normalisation happens only when fixed data is present and the table has no owner; a
            // false result from normalize is treated as inconsistent evidence.
            if (tempEvidence != null && tempEvidence.size() > 0 && instantiated.getOwner() == null) {
                // normalize before sampling
                if (!instantiated.normalize()) {
                    throw new InconsistentEvidenceException();
                }
            }
            // sample all samplable variables in table
            int index = EvidenceScope.sampleIndex(instantiated, random);
            setTableStates(instantiated, evidence, recorder, timeIndex, index);
        }

        if (store) {
            // Every table variable must now have a state in the sample, whether drawn or from
            // evidence; a missing one throws.
            int[] states = new int[table.getSortedVariables().size()];
            for (int i=0; i<states.length; ++i) {
                Integer time;
                VariableContext variableContext = table.getSortedVariables().get(i);
                time = variableContext.getTime();
                if (time != null) time += timeIndex;
                Integer sampled = evidence.getState(variableContext.getVariable(), time);
                if (sampled == null) {
                    throw new IllegalStateException();
                }
                states[i] = sampled;
            }

            TableAccessor accessor = tableAccessors.get(table);
            if (accessor == null) {
                accessor = new TableAccessor(table, table.getSortedVariables());
                tableAccessors.put(table, accessor);
            }

            int index = accessor.getRow(states);

            pair.first = index;
        }

    }

    /**
     * Writes the states at a flat index into the evidence. With a single variable the index is the
     * state itself, so index 2 sets state 2; with several variables, a TableAccessor decodes the
     * index.
     */
    static void setTableStates(Table table, Evidence evidence, SampleRecorder recorder, final int sampleTime, int index) {
        if (table.getSortedVariables().size() == 0) return;
        if (table.getSortedVariables().size() == 1) {
            setContextState(table.getSortedVariables().get(0), evidence, recorder, sampleTime, index);
        } else {
            int[] states = new int[table.getSortedVariables().size()];
            TableAccessor accessor = new TableAccessor(table, table.getSortedVariables());
            accessor.getStates(index, states);
            for (int i=0; i<states.length; ++i) {
                setContextState(table.getSortedVariables().get(i), evidence, recorder, sampleTime, states[i]);
            }
        }
    }

    private static void setContextState(VariableContext context, Evidence evidence, SampleRecorder recorder, final int sampleTime, int index) {
        Integer evidenceTime = context.getTime();
        // The context's relative time is shifted by the sample time; a null time stays null.
        if (evidenceTime != null) evidenceTime += sampleTime;
        evidence.setState(context.getVariable(), index, evidenceTime);
        if (recorder != null && !recorder.isSealed()) {
            recorder.recordTime(sampleTime);
        }
    }

    /**
     * Fixes every variable with hard evidence at its state and returns the reduced table, leaving
     * the original unchanged. When scale is set, weight receives ln(revised sum) − ln(original
     * sum); a table summing to 1 reduced to a sum of 0.3 gives about −1.204. Null or empty
     * evidence returns the same table with weight 0.
     */
    static Table applyEvidenceToTable(Table table, Evidence evidence, Evidence aggregateEvidence, final int sampleTimeOffset, SampleRecorder recorder, TableCache tableCache, boolean scale, Ref<Double> weight) {
        weight.value = 0.0;
        if (evidence == null || evidence.size() == 0) {
            return table;
        }
        Integer[] indices = null;

        double logWeight = 0;
        int ccount = table.getSortedVariables().size();
        for (int hcount = 0; hcount < ccount; ++hcount) {
            VariableContext context = table.getSortedVariables().get(hcount);
            Variable item = context.getVariable();

            final Integer sampleTime = context.getTime();
            Integer evidenceTime = sampleTime;
            if (evidenceTime != null) {
                evidenceTime += sampleTimeOffset;
            }
            EvidenceTypes types;
            types = evidence.getEvidenceTypes(item, evidenceTime);

            if (types.getInterventionType() == InterventionType.DO) {
                throw new UnsupportedOperationException("Data sampling not currently supported with interventions.");
            }
            if (isHardEvidence(types.getEvidenceType())) {
                // only apply evidence if not specified in the aggregate evidence, or no aggregate evidence
                if (aggregateEvidence == null || aggregateEvidence.get(item, evidenceTime) == null) {
                    Integer evidenceState = evidence.getState(item, evidenceTime);
                    // indices is allocated only when some variable has evidence, so without any
                    // the original table is returned unchanged. Entries for variables without
                    // evidence stay null.
                    if (indices == null) {
                        indices = new Integer[ccount];
                    }
                    indices[hcount] = evidenceState;

                    // Only the scaled pass records values.
                    if (scale && recorder != null && !recorder.isSealed()) {
                        recorder.recordValue(item, evidenceTime, evidenceState == null ? null : (double)evidenceState);
                    }
                    if (aggregateEvidence != null) {
                        // copy the state into the aggregate evidence
                        aggregateEvidence.setState(item, evidenceState, evidenceTime);
                    }

                }
            }
        }
        if (indices != null) {
            Table revised = null;
            Integer setStatesHash = null;
            // The sub-table cache is used only for unscaled passes with a cache. The hash from the
            // lookup is reused when storing a missed result.
            if (!scale && tableCache != null) {
                Pair<Table, Integer> pair = new Pair<Table, Integer>();
                tableCache.tryGetSubTable(table, indices, pair);
                revised = pair.first;
                setStatesHash = pair.second.intValue();
            }
            if (revised == null) {
                revised = table.instantiate(indices);

                if (!scale && tableCache != null) {
                    tableCache.putSubTable(table, setStatesHash, revised);
                }
            }
            if (scale) {
                double w = Math.log(revised.sum()) - Math.log(table.sum());

                logWeight += w;
                if (recorder != null && !recorder.isSealed()) {
                    recorder.recordLogWeight(w);
                }
            }
            table = revised;
        }

        weight.value = logWeight;
        return table;
    }

    /**
     * Supports only NOISY_OR_MAX. Each distribution's table is conditioned on the sample, then the
     * tables are combined so that the product of entries i and j goes to index max(i, j). For
     * [0.7, 0.3] and [0.6, 0.4] this gives [0.42, 0.58]. Fixed data is then applied with
     * weighting, and one state index is drawn.
     */
    private static double sampleNoisyNode(Evidence evidence, Evidence tempEvidence, SampleRecorder recorder, TableCache tableCache, int sampleTime, Random random, Node node) throws InconsistentEvidenceException {
        //Noisy sampling

        NoisyType noisyType = node.getDistributionOptions().getNoisyType();
        double logWeight;
        switch (noisyType) {
            case NOISY_OR_MAX: {


                //combine the distributions of each entry, instantiating evidence first
                Table table = null;
                double[] results = null;
                for (Map.Entry<?, Distribution> entry : node.getDistributions().entrySet()) {

                    Distribution dist = entry.getValue();
                    if (dist == null) {
                        throw new IllegalStateException(String.format("Null distribution detected for node [%s]",node.getName()));
                    }
                    Ref<Double> weight = new Ref<Double>();
                    // The weight of this unscaled pass is not used.
                    Table instantiated = applyEvidenceToTable(dist.getTable(), evidence, null, sampleTime, recorder, tableCache, false, weight);
                    if (table == null) {
                        table = instantiated;
                    } else {
                        // The results buffer is allocated once with the first table's size and
                        // zeroed for each later entry.
                        if (results == null) {
                            results = new double[table.size()];
                        } else {
                            for (int i = 0; i < results.length; ++i) {
                                results[i] = 0;
                            }
                        }

                        int count = results.length;

                        for (int i=0; i<count; ++i) {
                            double p = table.get(i);
                            for (int j=0; j<count; ++j) {
                                double q = instantiated.get(j);
                                int index = noisyType == NoisyType.NOISY_OR_MAX ? Math.max(i, j) : Math.min(i, j);
                                results[index] += p * q;
                            }
                        }

                        // A read-only table is copied before the combined values overwrite it.
                        if (table.isReadOnly()) {
                            table = table.copy().getTable();
                        }
                        table.copyFrom(results);
                    }
                }

                // apply temp evidence
                double weight = 0;
                if (tempEvidence != null && tempEvidence.size() > 0 && table.size() > 0) {
                    Ref<Double> logWeightRef = new Ref<Double>();
                    table = applyEvidenceToTable(table, tempEvidence, evidence, sampleTime, recorder, null,  true, logWeightRef);
                    weight = logWeightRef.value;
                }

                // With one entry left, nothing is drawn. A zero entry means the evidence cannot
                // occur.
                if (table.size() == 1) {
                    if (table.get(0) == 0) {
                        throw new InconsistentEvidenceException();
                    }
                } else {
                    if (tempEvidence != null && tempEvidence.size() > 0 && table.getOwner() == null) {
                        // normalize before sampling
                        if (!table.normalize()) {
                            throw new InconsistentEvidenceException();
                        }
                    }
                    int index = EvidenceScope.sampleIndex(table, random);
                    setTableStates(table, evidence, recorder, sampleTime, index);
                }

                logWeight = weight;
            }
            break;

            default:
                throw new UnsupportedOperationException();

        }

        return logWeight;
    }


    /**
     * Any change callback sets modified, and nothing resets it. The private constructor means only
     * the enclosing class creates it.
     */
    static final class NetworkChangeMonitor implements NetworkMonitor {
        private boolean modified = false;

        private NetworkChangeMonitor() {}

        public final boolean isModified() {
            return modified;
        }

        @Override
        public final void nodeCollectionChange(int index, Node add, Node remove, CollectionAction action, boolean endEdit) {
            modified = true;
        }

        @Override
        public final void variableCollectionChange(int index, Variable add, Variable remove, CollectionAction action, boolean endEdit) {
            modified = true;
        }

        @Override
        public final void linkCollectionChange(int index, Link add, Link remove, CollectionAction action, boolean endEdit) {
            modified = true;
        }

        @Override
        public final void statesCollectionChange(Variable variable, int index, State add, State remove, CollectionAction action, boolean endEdit) {
            modified = true;
        }

        @Override
        public final void distributionChanged(Node node, NodeDistributionKey key, NodeDistributionKind kind, Distribution newDistribution, Distribution oldDistribution) {
            modified = true;
        }

        @Override
        public final void noisyNodeTypeChanged(Node node, NoisyType newNoisyType, NoisyType oldNoisyType) {
            modified = true;
        }

        @Override
        public final void noisyOrderChanged(Link link, NoisyOrder newNoisyOrder, NoisyOrder oldNoisyOrder) {
            modified = true;
        }
    }


}
