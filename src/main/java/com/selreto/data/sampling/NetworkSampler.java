/*
 * Draws one weighted sample of every network variable into an Evidence instance, in topological
 * order so that parents are written before their children. The constructor splits the sorted nodes
 * into groups sampled once at slice zero, once per time slice, and once at the last slice. sample
 * walks those groups: each discrete table and each conditional linear Gaussian is conditioned on
 * values already drawn and on optional fixed evidence, and the log weight changes from the fixed
 * evidence are summed. A WeightedEvidence recorder captures the fixed values and their weight
 * while unlocked; once locked, it replays them so later runs restart from its seed slice.
 * Gaussian, Cholesky and accessor caches persist across calls, a network monitor blocks sampling
 * after any network change, and values are finally blanked at random to simulate missing data.
 */
package com.selreto.data.sampling;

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
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;
import com.selreto.inference.EvidenceType;
import com.selreto.inference.EvidenceTypes;
import com.selreto.inference.InconsistentEvidenceException;
import com.selreto.inference.InterventionType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Samples data from a network.
 */
final class NetworkSampler {

    /**
     * The network to sample from.
     */
    private Network network;

    /**
     * We store a copy of the fixed data.
     */
    private Evidence defaultEvidence;

    /**
     * Records the fixed evidence and its weight so that it can be reused.
     */
    private WeightedEvidence recorder;

    /**
     * We keep a cache to reuse distributions conditional on the setting of parent values.
     */
    private TableCache tableCache;

    /**
     * Contemporal nodes are processed once, at time zero.
     */
    private Node[] contemporalNodes;

    /**
     * Temporal nodes are processed for each time slice of the sequence.
     */
    private Node[] temporalNodes;

    /**
     * Initial nodes need to be processed only for time slice 0; the constructor puts them with the
     * contemporal nodes, so this stays empty.
     */
    private Node[] initialNodes;

    /**
     * Terminal nodes need to be processed for the last time slice only.
     */
    private Node[] terminalNodes;

    /**
     * We keep an instance of the monitor so we can check if the network is modified.  If it is we cannot call
     * {@code sample} again.
     */
    private NetworkModificationMonitor monitor = new NetworkModificationMonitor();

    /**
     * Caches Cholesky decompositions per node, time and row.
     */
    private GaussianSampler gaussianSampler;

    /**
     * A cache to store the Gaussians conditional on a discrete table row.
     */
    private Map<CLGaussian, Map<Integer, CLGaussian>> gaussianCache = new HashMap<>();

    /**
     * TableAccessors can be reused.
     */
    private Map<Table, TableAccessor> tableAccessors = new HashMap<>();

    /**
     * Prepare this instance for sampling.
     *
     * @param network network
     * @param evidence used to override conditional distributions
     */
    public NetworkSampler(Network network, Evidence evidence) {
        if (network == null) {
            throw new NullPointerException("network");
        }

        this.network = network;
        // The monitor is registered before anything is derived from the network, so any later
        // change to nodes, links, states or distributions flips it and makes sample refuse to run.
        this.network.addMonitor(this.monitor);
        // The Cholesky cache is sized by the node count at construction; setEvidence builds a new
        // one the same way.
        this.gaussianSampler = new GaussianSampler(this.network.getNodes().size());
        // The recorder is only created when fixed evidence is given, so with none sample skips
        // replay entirely and every recorder check below sees null.
        if (evidence != null) {
            validateEvidence(evidence, this.network);
            this.recorder = new WeightedEvidence(network);
            this.defaultEvidence = new DefaultEvidence(evidence);
        }

        this.tableCache = null;

        // Topological order ensures each parent in a group comes before its children, which
        // sampleNodes relies on because a node reads its parents' states from values written
        // earlier in the same pass.
        Node[] sortedNodes = TopologicalSort.sort(network);
        List<Node> contemporalList = new ArrayList<>();
        List<Node> temporalList = new ArrayList<>();
        List<Node> initialList = new ArrayList<>();
        List<Node> terminalList = new ArrayList<>();
        for (Node node : sortedNodes) {
            switch (node.getTemporalType()) {
                // initial nodes are sampled at time zero with the contemporal nodes, in one
                // topological order, as either may be the other's parent
                case INITIAL:
                case CONTEMPORAL:
                    contemporalList.add(node);
                    break;
                // Temporal nodes are sampled once for every slice of the sequence.
                case TEMPORAL:
                    temporalList.add(node);
                    break;
                // Terminal nodes are sampled once, at the last slice.
                case TERMINAL:
                    terminalList.add(node);
                    break;
                // A temporal type not listed above puts the node in no group, so it is never
                // sampled.
                default:
                    break;
            }
        }

        this.contemporalNodes = contemporalList.toArray(new Node[contemporalList.size()]);
        this.temporalNodes = temporalList.toArray(new Node[temporalList.size()]);
        this.terminalNodes = terminalList.toArray(new Node[terminalList.size()]);
        this.initialNodes = initialList.toArray(new Node[initialList.size()]);
    }

    /**
     * Rejects fixed evidence built for another network and any do-intervention, whether it applies
     * to a variable as a whole or to any slice of temporal evidence. Hard, soft and empty evidence
     * all pass here; soft evidence is only rejected later, when isHardEvidence meets it during
     * sampling.
     */
    private static void validateEvidence(Evidence evidence, Network network) {
        if (evidence.getNetwork() != network) {
            throw new IllegalArgumentException("fixed data corresponds to a different network");
        }

        // The array is sized by the evidence count and filled in place by getVariables.
        Variable[] variables = new Variable[evidence.size()];
        evidence.getVariables(variables);
        for (int i = 0; i < variables.length; i++) {
            Variable v = variables[i];

            EvidenceTypes types = evidence.getEvidenceTypes(v);
            if (types.getInterventionType() == InterventionType.DO) {
                throw new UnsupportedOperationException("Data sampling not currently supported with interventions.");
            }
            switch (types.getEvidenceType()) {
                case NONE:
                case HARD:
                case SOFT:
                    break;
                case TEMPORAL:
                    // Temporal evidence carries a type per slice, so every slice from 0 through
                    // the maximum time is checked; for example, a maximum time of 2 checks slices
                    // 0, 1 and 2.
                    Integer maxTime = evidence.getMaxTime(v);
                    for (int t = 0; t <= maxTime; t++) {
                        EvidenceTypes types2 = evidence.getEvidenceTypes(v, t);
                        if (types2.getInterventionType() == InterventionType.DO) {
                            throw new UnsupportedOperationException("Data sampling not currently supported with interventions.");
                        }
                    }
                    break;
                default:
                    // An evidence type not listed above is treated as a broken state rather than
                    // silently accepted.
                    throw new IllegalStateException();
            }
        }
    }

    /**
     * The network provided in the constructor.
     *
     * @return Network
     */
    public final Network getNetwork() {
        return network;
    }

    /**
     * Sample data for the current network.
     *
     * @param observations instance to write to
     * @param random random used to sample values
     * @param options data sampling options
     * @throws InconsistentEvidenceException if the fixed data is inconsistent
     */
    public final void sample(Evidence observations, Random random, SamplingSettings options) throws InconsistentEvidenceException {
        // The node groups and all cached tables, Gaussians and Cholesky factors were derived from
        // the network as it was, so any recorded change makes them stale and this instance
        // unusable.
        if (monitor.isModified()) {
            throw new IllegalStateException("Network has been modified.  This instance can no longer be used.");
        }

        if (observations == null) {
            throw new NullPointerException("sampleData");
        }
        if (random == null) {
            throw new NullPointerException("random");
        }
        if (options == null) {
            throw new NullPointerException("options");
        }

        // determine sequence length
        int sequenceLength;
        // Networks with only contemporal and initial nodes need no length, and a null size then
        // means zero slices. Otherwise the size is mandatory: a size of 5 samples temporal nodes
        // at slices 0 to 4 and terminal nodes at slice 4.
        if (temporalNodes.length <= 0 && terminalNodes.length <= 0) {
            sequenceLength = options.getSize() == null ? 0 : options.getSize();
        } else {
            if (options.getSize() == null) {
                throw new IllegalArgumentException("Sequence length must be specified for networks with temporal or terminal nodes.");
            }
            sequenceLength = options.getSize();
        }

        // we need to reset all of the data evidence we are maintaining
        observations.clear();

        // Clearing must leave the weight at 1 because the log weight accumulated below is set
        // outright at the end, not added to whatever weight was there.
        if (observations.getWeight() != 1) {
            throw new IllegalStateException("Weight was not reset to 1");
        }

        // All weight changes are kept in log space and summed across every group and slice.
        double logWeight = 0;

        // the time slice we will start sampling from
        int startSample = 0;

        // On replay, the recorded fixed values and their log weight are copied in first, so the
        // conditioning below finds them as hard observations. Temporal sampling then resumes at
        // the slice the recorder stored through setSeed while it was recording.
        if (recorder != null && recorder.isLocked()) {
            // copy recorded fixed data
            logWeight = recorder.transferTo(observations);

            // note that a seed may not exist if no fixed data was applied
            Integer seed = recorder.getSeed();
            if (seed != null) {
                startSample = recorder.getSeed();
            }
        }

        if (initialNodes.length > 0) {
            logWeight += sampleNodes(observations, defaultEvidence, recorder, tableCache, gaussianCache, tableAccessors, initialNodes, 0, gaussianSampler, random);
        }
        // Contemporal nodes are sampled once with offset 0 before any slice, so temporal nodes can
        // read them as parents from slice 0 on.
        if (contemporalNodes.length > 0) {
            logWeight += sampleNodes(observations, defaultEvidence, recorder, tableCache, gaussianCache, tableAccessors, contemporalNodes, 0, gaussianSampler, random);
        }
        // Each slice samples every temporal node with its own offset, and contexts that carry a
        // time are shifted by it; a context time of -1 at offset 3 reads slice 2, which the
        // previous iteration wrote.
        for (int t = startSample; t < sequenceLength; t++) {
            logWeight += sampleNodes(observations, defaultEvidence, recorder, tableCache, gaussianCache, tableAccessors, temporalNodes, t, gaussianSampler, random);
        }
        if (terminalNodes.length > 0) {
            // Terminal nodes are placed at the last slice, so without at least one slice there is
            // no slice for them.
            if (sequenceLength <= 0) {
                throw new IllegalArgumentException("Sampling of terminal nodes requires a sequence length of at least one.");
            }
            logWeight += sampleNodes(observations, defaultEvidence, recorder, tableCache, gaussianCache, tableAccessors, terminalNodes, sequenceLength - 1, gaussianSampler, random);
        }
        // The weight is stored before the missing-data pass, which clears values but leaves the
        // weight unchanged.
        observations.setLogWeight(logWeight);
        double missingRate = options.getRate();
        if (options.getThreshold() != null) {
            // The threshold is the lower bound of the missing rate and the rate is its upper
            // bound.
            if (options.getThreshold() > options.getRate()) {
                throw new IllegalArgumentException("The minimum missing data probability cannot be greater than the maximum");
            }
            // we allow the missing data probability to vary randomly between the rate and the threshold
            double range = options.getRate() - options.getThreshold();
            // With rate 0.3 and threshold 0.1, the range is 0.2 and the missing rate falls
            // uniformly between 0.1 and just under 0.3; one rate is drawn per call and then used
            // for every value below.
            missingRate = options.getThreshold() + (random.nextDouble() * range);
        }
        // A rate of zero or less skips this pass, so no random numbers are drawn for it.
        if (missingRate > 0) {
            // randomly make some values missing
            for (int i = 0; i < network.getVariables().size(); i++) {
                Variable variable = network.getVariables().get(i);
                // Variables listed in the settings always keep their sampled values; only the
                // others may be blanked.
                if (!options.getVariables().contains(variable)) {
                    if (variable.getKind() == VariableKind.FUNCTION) {
                        // function variables are never made missing
                        continue;
                    }
                    // A temporal variable gets an independent draw for each slice, so with rate
                    // 0.2 and 10 slices two of its values are cleared on average. Any other
                    // variable gets a single draw for its one value.
                    if (variable.getNode().getTemporalType() == TemporalType.TEMPORAL) {
                        for (int t = 0; t < sequenceLength; t++) {
                            if (random.nextDouble() < missingRate) {
                                observations.set(variable, null, t);
                            }
                        }
                    } else if (random.nextDouble() < missingRate) {
                        observations.set(variable, null);
                    }
                }
            }
        }
    }

    /**
     * Set the fixed data to use for subsequent data sampling.
     *
     * @param evidence the fixed data to use or null to disable.
     */
    public final void setEvidence(Evidence evidence) {
        // Validation runs before any field is replaced, so rejected evidence leaves the sampler as
        // it was.
        if (evidence != null) {
            validateEvidence(evidence, network);
        }

        // The Cholesky cache and the recorder are rebuilt even when evidence is null, so factors
        // and weights computed under the old fixed data are not replayed.
        this.gaussianSampler = new GaussianSampler(network.getNodes().size());
        this.recorder = new WeightedEvidence(network);

        if (evidence == null) {
            this.defaultEvidence = null;
        } else {
            // An existing DefaultEvidence is reused and overwritten through copy; a new one is
            // only created when none exists yet.
            if (this.defaultEvidence == null) {
                this.defaultEvidence = new DefaultEvidence(evidence);
            } else {
                this.defaultEvidence.copy(evidence);
            }
        }
    }

    /**
     * Conditions a single-row Gaussian on hard values found in observations for the given
     * contexts, visiting them from last to first. A head value goes through conditionOnHead, whose
     * log weight change is summed into weightHolder and, while the recorder is unlocked, recorded
     * with the value. A tail value is fixed through instantiate. Contexts already present in
     * newEvidence are skipped, and every applied value is copied into newEvidence. Because of
     * this, passing observations as newEvidence applies fixed data without overriding any value
     * already sampled.
     */
    private static CLGaussian applyGaussianEvidence(CLGaussian gaussian, Evidence observations, Evidence newEvidence, WeightedEvidence recorder, int timeOffset, VariableContextCollection contexts, Holder<Double> weightHolder) {

        // Only a Gaussian with one discrete row can be conditioned here; a multi-row one must
        // first be reduced by getConditionalGaussian.
        if (gaussian.getTable().size() != 1) {
            throw new IllegalStateException();
        }
        final int divisions = contexts.size();
        // The weight restarts at zero, so a call that finds no hard value reports no change.
        weightHolder.value = 0.0d;
        for (int w = (divisions - 1); w >= 0; w--) {
            // 1) check if each matches fixed data
            // 2) condition any that do
            VariableContext context = contexts.get(w);
            Variable variable = context.getVariable();
            Integer loopOffset = context.getTime();
            // A context without a time is not shifted. A timed context is offset, so context time
            // 1 at offset 4 reads slice 5, while loopOffset keeps the unshifted time that the
            // Gaussian's own contexts use.
            Integer time = loopOffset;
            if (loopOffset != null) {
                time = time + timeOffset;
            }

            EvidenceTypes evidenceTypes = observations.getEvidenceTypes(variable, time);
            if (evidenceTypes.getInterventionType() == InterventionType.DO) {
                throw new UnsupportedOperationException("Data sampling not currently supported with interventions.");
            }
            if (isHardEvidence(evidenceTypes.getEvidenceType())) {
                if (newEvidence != null && newEvidence.get(variable, time) != null) {
                    // value was already set - don't reset
                    continue;
                }
                double value = observations.get(variable, time);
                // A head is a variable this Gaussian would sample, so observing it changes the
                // sample weight; a tail is a parent, so its value only enters the mean and adds no
                // weight.
                if (context.getHeadTail() == HeadTail.HEAD) {
                    Pair<Double, Double> pair = new Pair<>();
                    gaussian = GaussianSampler.conditionOnHead(gaussian, pair, variable, loopOffset, value);
                    double headValue = pair.first;
                    double weightChange = pair.second;
                    weightHolder.value += weightChange;

                    if (recorder != null && !recorder.isLocked()) {
                        recorder.setEvidence(variable, time, value);
                        recorder.addWeight(weightChange);
                    }

                } else {
                    // fix the tail value
                    gaussian = gaussian.instantiate(variable, value, loopOffset);
                }
                // Copying the applied value into newEvidence is what makes a later call with the
                // same newEvidence skip this context.
                if (newEvidence != null) {
                    newEvidence.set(variable, value, time);
                }
            }
        }
        return gaussian;
    }

    /**
     * Decides whether a context has a value to condition on. Hard evidence means condition on it,
     * no evidence means sample it, and soft evidence or a per-variable temporal type cannot be
     * handled while sampling and throws.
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
     * Samples each node in the given order at one time offset, writing values into observations
     * and returning the summed log weight change caused by fixed evidence. Noisy nodes fold their
     * per-key tables into one distribution over the child's states. Other nodes first sample their
     * discrete table; for a conditional linear Gaussian, the continuous heads are then drawn,
     * conditioned on the chosen row, on observed tails and on fixed data.
     */
    private static double sampleNodes(Evidence observations, Evidence defaultEvidence, WeightedEvidence recorder, TableCache tableCache, Map<CLGaussian, Map<Integer, CLGaussian>> gaussianCache, Map<Table, TableAccessor> tableAccessors, Node[] nodes, int timeOffset, GaussianSampler gaussianSampler, Random random) throws InconsistentEvidenceException {
        double logWeight = 0;
        for (int i = 0; i < nodes.length; i++) {
            Node sampledNode = nodes[i];
            boolean skipSampling = sampledNode.getVariables().size() == 1 && sampledNode.getVariables().get(0).getKind() == VariableKind.FUNCTION;
            if (skipSampling) {
                // nodes with a single function variable are not sampled
                continue;
            }
            if (sampledNode.getDistributionOptions().getNoisyType() != NoisyType.NONE) {
                // generate from the Noisy-OR / Noisy-MAX function
                NoisyType noisyType = sampledNode.getDistributionOptions().getNoisyType();
                // Only the noisy-OR/MAX combination is handled; any other noisy type throws.
                if (noisyType != NoisyType.NOISY_OR_MAX) {
                    throw new UnsupportedOperationException();
                }
                Table prodxCombined = null;
                double[] combinationArray = null;
                // Each distribution key yields one table, first reduced by the states already
                // observed at this offset; the tables are then folded pairwise into one.
                for (Map.Entry<NodeDistributionKey, Distribution> entry : sampledNode.getDistributions().entrySet()) {
                    NodeDistributionKey key = entry.getKey();
                    Distribution distribution = entry.getValue();
                    if (distribution == null) {
                        throw new IllegalStateException(String.format("Null distribution detected for node [%s]", sampledNode.getName()));
                    }
                    Holder<Double> wHolder = new Holder<>();
                    // With record false, this call only reduces the table by observed states, and
                    // its weight is not used.
                    Table tableT = applyTableEvidence(distribution.getTable(), observations, null, timeOffset, recorder, tableCache, false, wHolder);
                    if (prodxCombined == null) {
                        prodxCombined = tableT;
                    } else {
                        // combine tableT with prodxCombined
                        if (combinationArray == null) {
                            // The buffer is allocated once per node and zeroed between folds. Both
                            // tables are indexed up to its size, so every key's reduced table must
                            // have as many cells as the first.
                            combinationArray = new double[prodxCombined.size()];
                        } else {
                            // reset all to zero
                            for (int j = 0; j < combinationArray.length; j++) {
                                combinationArray[j] = 0;
                            }
                        }
                        int size = combinationArray.length;
                        for (int j = 0; j < size; j++) {
                            double a = prodxCombined.get(j);
                            for (int k = 0; k < size; k++) {
                                double b = tableT.get(k);
                                int parentState;
                                if (noisyType == NoisyType.NOISY_OR_MAX) {
                                    // The child takes the highest state among the combined causes.
                                    // For example, two binary tables [0.7, 0.3] and [0.6, 0.4]
                                    // fold into [0.42, 0.58], since state 0 needs both causes at
                                    // 0.
                                    parentState = Math.max(j, k);
                                } else {
                                    parentState = Math.min(j, k);
                                }
                                combinationArray[parentState] += a * b;
                            }
                        }
                        // A read-only table is copied before the folded values are written into
                        // it, so the source table keeps its values.
                        if (prodxCombined.isReadOnly()) {
                            prodxCombined = prodxCombined.copy().getTable();
                        }
                        prodxCombined.copyFrom(combinationArray);
                    }
                }
                // Fixed data is applied with observations as the collector, so states already
                // sampled are left alone and fixed states are copied in; the resulting log weight
                // change is counted.
                if (defaultEvidence != null && defaultEvidence.size() > 0 && prodxCombined.size() > 0) {

                    // now condition on evidence
                    double weightChange = 0.0d;
                    Holder<Double> wHolder = new Holder<>();
                    prodxCombined = applyTableEvidence(prodxCombined, defaultEvidence, observations, timeOffset, recorder, null, true, wHolder);
                    weightChange = wHolder.value;
                    logWeight += weightChange;
                }
                // sample from prodxCombined
                if (prodxCombined.size() == 1) {
                    if (prodxCombined.get(0) == 0) {
                        throw new InconsistentEvidenceException();
                    }
                } else {
                    if (defaultEvidence != null && defaultEvidence.size() > 0) {
                        // Only tables no longer owned by a distribution are normalised in place;
                        // normalize reporting failure means the fixed data cannot be met.
                        if (prodxCombined.getOwner() == null) {
                            if (!prodxCombined.normalize()) {
                                throw new InconsistentEvidenceException();
                            }
                        }
                    }
                    // sampleIndex draws a cell in proportion to its value, and applyTableRow
                    // writes the states that cell encodes into observations.
                    int instanceIndex = GaussianSampler.sampleIndex(prodxCombined, random);
                    applyTableRow(prodxCombined, observations, recorder, timeOffset, instanceIndex);
                }
            } else {
                Distribution distribution;
                // findForTime picks the distribution that applies at this slice; a node with none
                // for the slice cannot be sampled.
                if ((distribution = sampledNode.getDistributions().findForTime(timeOffset)) == null) {
                    throw new IllegalStateException(String.format("One or more distributions are not specified for node [%s]", sampledNode.getName()));
                }
                CLGaussian gaussian = distribution instanceof CLGaussian ? (CLGaussian) distribution : null;

                Pair<Integer, Double> pair = new Pair<>();
                // sampleTable picks the discrete row. The row index is only set when the node has
                // a Gaussian, and pair.second carries the log weight change from fixed discrete
                // data.
                sampleTable(distribution.getTable(), observations, defaultEvidence, recorder, tableCache, tableAccessors, timeOffset, random, gaussian != null, pair);

                Integer rowIndex = pair.first;
                double w = pair.second;
                logWeight += w;
                if (gaussian != null) {

                    // A multi-row Gaussian is first reduced to the linear Gaussian for the sampled
                    // discrete row.
                    if (gaussian.getTable().size() != 1) {
                        // first obtain a conditional distribution by filtering for the discrete table
                        gaussian = getConditionalGaussian(rowIndex, gaussian, gaussianCache);
                    }
                    Holder<Double> wHolder = new Holder<>();
                    // Observed parent values are substituted first, so the heads no longer depend
                    // on any tail; the weight from this step is not added to logWeight.
                    gaussian = applyGaussianEvidence(gaussian, observations, null, recorder, timeOffset, gaussian.getSortedContinuousTail(), wHolder);

                    // On replay, the recorded fixed head values are already in observations, so
                    // they are conditioned on directly.
                    if (recorder != null && recorder.isLocked()) {
                        Holder<Double> wHolder2 = new Holder<>();
                        gaussian = applyGaussianEvidence(gaussian, observations, null, recorder, timeOffset, gaussian.getSortedContinuousHead(), wHolder2);
                    }

                    // Fixed data is applied with observations as the collector, so heads already
                    // sampled stay as they are and fixed heads are copied in, each adding its log
                    // weight change.
                    if (defaultEvidence != null && defaultEvidence.size() > 0) {
                        Holder<Double> wHolder2 = new Holder<>();
                        gaussian = applyGaussianEvidence(gaussian, defaultEvidence, observations, recorder, timeOffset, gaussian.getSortedContinuousHead(), wHolder2);
                        double plusW = wHolder2.value;
                        logWeight += plusW;
                    }
                    if (gaussian.getSortedContinuousHead().size() > 0) {
                        // we have unsampled continuous variables
                        if (recorder != null && !recorder.isLocked()) {
                            // While recording, the seed marks this offset as one at which values
                            // were sampled.
                            recorder.setSeed(timeOffset);
                        }

                        // heads with zero variance are set directly from their mean
                        int valuesChanged = fixZeroVarianceHeads(gaussian, 0, observations, timeOffset);
                        // Heads set from their means are then conditioned on like any observed
                        // head before the rest are sampled.
                        if (valuesChanged > 0) {
                            Holder<Double> wHolder2 = new Holder<>();
                            gaussian = applyGaussianEvidence(gaussian, observations, null, recorder, timeOffset, gaussian.getSortedContinuousHead(), wHolder2);
                        }
                        // sample from Gaussian
                        // check if pre-calculated
                        double[][] choleskyDecomposition;
                        Holder<double[][]> holder = new Holder<>();
                        // A factor is cached per node, slice offset and discrete row, so a
                        // repeated combination skips the decomposition.
                        boolean lookedUp = gaussianSampler.tryGetCholesky(sampledNode, timeOffset, rowIndex, holder);
                        choleskyDecomposition = holder.value;
                        if (!lookedUp) {
                            boolean valid;
                            Holder<Boolean> validHolder = new Holder<>();
                            // The decomposition reports failure through validHolder when the
                            // covariance is not symmetric positive-definite.
                            choleskyDecomposition = GaussianSampler.choleskyDecompose(gaussian, 0, validHolder);
                            valid = validHolder.value;
                            if (!valid) {
                                throw new IllegalStateException(String.format("Invalid Gaussian distribution row [%s].  The covariance matrix is not Symmetric Positive-Definite (SPD).", rowIndex));
                            }
                            // cache for next time
                            gaussianSampler.cacheCholesky(sampledNode, timeOffset, rowIndex, choleskyDecomposition);
                        }

                        // The sampled head values are written into observations at this offset; a
                        // false result means no sample could be written.
                        boolean sampled = GaussianSampler.sampleGaussianInto(gaussian, 0, choleskyDecomposition, observations, timeOffset, random);
                        if (!sampled) {
                            throw new InconsistentEvidenceException();
                        }
                    }
                }
            }

        }
        return logWeight;
    }

    /**
     * Builds the linear Gaussian for one discrete row as a new single-row Gaussian over the
     * continuous contexts only, copying the row's means, lower-triangle covariances and tail
     * weights. Results are cached per source Gaussian and row index, so each row is built at most
     * once per cache.
     */
    private static CLGaussian getConditionalGaussian(int dIndex, CLGaussian gaussian, Map<CLGaussian, Map<Integer, CLGaussian>> gaussianCache) {
        if (gaussian.getTable().size() == 1) {
            // A single-row Gaussian has only row 0, so any other index means the caller chose a
            // row that does not exist.
            if (dIndex != 0) {
                throw new IllegalStateException();
            }
            return gaussian;
        }
        Map<Integer, CLGaussian> cache = gaussianCache.get(gaussian);
        CLGaussian r;
        if (cache != null) {
            if ((r = cache.get(dIndex)) != null) {
                return r;
            }
        } else {
            cache = new HashMap<>();
            gaussianCache.put(gaussian, cache);
        }
        // create a Gaussian over the continuous variables only
        List<VariableContext> vars = new ArrayList<>();
        for (VariableContext context : gaussian.getSortedVariables()) {
            if (context.getVariable().getValueType() == VariableValueType.CONTINUOUS) {
                vars.add(context);
            }
        }
        r = new CLGaussian(vars);
        // The single discrete cell gets probability 1 because choosing the row already resolved
        // every discrete state.
        r.getTable().set(0, 1.0d);
        int hSize = gaussian.getSortedContinuousHead().size();
        int tSize = gaussian.getSortedContinuousTail().size();
        for (int h = 0; h < hSize; h++) {
            r.setMean(0, h, gaussian.getMean(dIndex, h));
            // Only the lower triangle, h2 <= h, is copied, so 3 heads copy 6 covariance entries.
            for (int h2 = 0; h2 <= h; h2++) {
                r.setCovariance(0, h, h2, gaussian.getCovariance(dIndex, h, h2));
            }
            for (int t = 0; t < tSize; t++) {
                r.setWeight(0, h, t, gaussian.getWeight(dIndex, h, t));
            }
        }
        cache.put(dIndex, r);
        return r;
    }

    /**
     * Writes the mean of every head whose variance is exactly zero into observations, shifting a
     * timed context by the offset, and returns how many heads it set. Tails must already be
     * instantiated, so each mean is a fixed number.
     */
    private static int fixZeroVarianceHeads(CLGaussian gaussian, int wTime, Evidence observations, int timeOffset) {
        int r = 0;

        if (gaussian.getSortedContinuousTail().size() > 0) {
            throw new IllegalStateException("Invalid when tail variables exist");
        }

        for (int h = 0; h < gaussian.getSortedContinuousHead().size(); h++) {
            if (gaussian.getVariance(0, h) == 0) {
                VariableContext context = gaussian.getSortedContinuousHead().get(h);
                Variable variable = context.getVariable();
                Integer time = context.getTime();
                Integer loopOffset = time;
                if (loopOffset != null) {
                    loopOffset = loopOffset + timeOffset;
                }
                observations.set(gaussian.getSortedContinuousHead().get(h).getVariable(), gaussian.getMean(0, h), loopOffset);
                r++;
            }
        }
        return r;
    }

    /**
     * Reduces a node's discrete table by the states already observed, then by fixed data,
     * recording the fixed data and taking its log weight change. It samples one row of what
     * remains and writes that row's states. For a node with a Gaussian, it then reads back the
     * states of all the table's contexts to find the row of the full table, which selects the
     * Gaussian's conditional row; pair returns that index and the weight.
     */
    private static void sampleTable(Table table, Evidence observations, Evidence defaultEvidence, WeightedEvidence recorder, TableCache tableCache, Map<Table, TableAccessor> tableAccessors, int timeOffset, Random random, boolean containsGaussian, Pair<Integer, Double> pair) throws InconsistentEvidenceException {
        pair.first = null; // instance

        // An empty table belongs to a purely continuous node, whose Gaussian has only row 0 and
        // whose sampling adds no discrete weight.
        if (table.getSortedVariables().size() == 0) {
            if (containsGaussian) {
                pair.first = 0;
            }
            pair.second = 0.0d;
            return;
        }
        // first we apply hard evidence and condition on that
        pair.second = 0.0d; // weight
        Table tableT = table;
        Holder<Double> wHolder = new Holder<>();
        // States already in observations reduce the table here without any weight being taken or
        // recorded.
        tableT = applyTableEvidence(tableT, observations, null, timeOffset, null, tableCache, false, wHolder);
        // now we apply the fixed data

        Holder<Double> wHolder2 = new Holder<>();
        // Observations doubles as mustMatch, so contexts it already holds are skipped and fixed
        // states are copied into it.
        tableT = applyTableEvidence(tableT, defaultEvidence, observations, timeOffset, recorder, null, true, wHolder2);
        double weightChange = wHolder2.value;
        pair.second = pair.second + weightChange;

        // sample a row from tableT
        if (tableT.getSortedVariables().size() > 0) {
            if (defaultEvidence != null && defaultEvidence.size() > 0) {
                if (tableT.getOwner() == null) {
                    if (!tableT.normalize()) {
                        throw new InconsistentEvidenceException();
                    }
                }
            }
            int instanceIndex = GaussianSampler.sampleIndex(tableT, random);
            applyTableRow(tableT, observations, recorder, timeOffset, instanceIndex);
        }
        if (containsGaussian) {
            // Every context's state must now be present, whether observed, fixed or just sampled;
            // a missing state means the table's contexts were not all set.
            int[] s = new int[table.getSortedVariables().size()];
            for (int j = 0; j < s.length; j++) {
                VariableContext context = table.getSortedVariables().get(j);
                Integer time = context.getTime();
                Integer loopOffset = time;
                if (loopOffset != null) {
                    loopOffset = loopOffset + timeOffset;
                }
                Integer state = observations.getState(context.getVariable(), loopOffset);
                if (state == null) {
                    throw new IllegalStateException();
                }
                s[j] = state;
            }
            // Accessors are cached per table, so the row lookup reuses the same accessor on later
            // calls.
            TableAccessor tableAccessor = tableAccessors.get(table);
            if (tableAccessor == null) {
                tableAccessor = new TableAccessor(table, table.getSortedVariables());
                tableAccessors.put(table, tableAccessor);
            }
            pair.first = tableAccessor.getRow(s);
        }
    }

    /**
     * Writes the states encoded by one row of a table into newEvidence, shifting each timed
     * context by the offset. For a single-variable table the row index is the state itself;
     * otherwise a fresh TableAccessor decodes the row into one state per sorted context.
     */
    static void applyTableRow(Table table, Evidence newEvidence, WeightedEvidence recorder, int timeOffset, int tableRow) {
        if (table.getSortedVariables().size() == 0) {
            return;
        }
        if (table.getSortedVariables().size() == 1) {
            setContextState(table.getSortedVariables().get(0), newEvidence, recorder, timeOffset, tableRow);
        } else {
            int[] s = new int[table.getSortedVariables().size()];
            TableAccessor tableAccessor = new TableAccessor(table, table.getSortedVariables());

            tableAccessor.getStates(tableRow, s);
            for (int i = 0; i < s.length; i++) {
                VariableContext context = table.getSortedVariables().get(i);
                setContextState(context, newEvidence, recorder, timeOffset, s[i]);
            }
        }
    }

    /**
     * Writes one context's state at its shifted slice and, while the recorder is unlocked, stores
     * this offset as the seed.
     */
    private static void setContextState(VariableContext context, Evidence newEvidence, WeightedEvidence recorder, int timeOffset, int state) {
        Integer time = context.getTime();
        Integer loopOffset = time;
        if (loopOffset != null) {
            loopOffset = loopOffset + timeOffset;
        }

        newEvidence.setState(context.getVariable(), state, loopOffset);

        if (recorder != null && !recorder.isLocked()) {
            recorder.setSeed(timeOffset);
        }
    }

    /**
     * Reduces a table to the hard states found in observations through instantiate, returning the
     * original table when no context has one. mustMatch, when given, both filters and collects:
     * contexts it already holds are skipped, and every applied state is copied into it. With
     * record true, wHolder receives the log of the reduced total over the original total, which is
     * added to the recorder while it is unlocked, along with each recorded state.
     */
    static Table applyTableEvidence(Table table, Evidence observations, Evidence mustMatch, int timeOffset, WeightedEvidence recorder, TableCache tableCache, boolean record, Holder<Double> wHolder) {
        wHolder.value = 0.0d;
        // Without evidence the table is returned unchanged and the weight stays zero.
        if (observations == null || observations.size() == 0) {
            return table;
        }
        // The state array is only allocated once a hard value is found; entries left null mark
        // contexts without one.
        Integer[] s = null;
        int size = table.getSortedVariables().size();
        Table r = table;
        for (int i = 0; i < size; i++) {
            VariableContext context = table.getSortedVariables().get(i);
            Variable variable = context.getVariable();
            Integer time = context.getTime();
            Integer loopOffset = time;
            if (loopOffset != null) {
                loopOffset = loopOffset + timeOffset;
            }

            EvidenceTypes evidenceTypes = observations.getEvidenceTypes(variable, loopOffset);
            if (evidenceTypes.getInterventionType() == InterventionType.DO) {
                throw new UnsupportedOperationException("Data sampling not currently supported with interventions.");
            }
            if (isHardEvidence(evidenceTypes.getEvidenceType())) {
                if (mustMatch != null && mustMatch.get(variable, loopOffset) != null) {
                    continue;
                }
                Integer state = observations.getState(variable, loopOffset);
                if (s == null) {
                    s = new Integer[size];
                }
                s[i] = state;
                if (record && recorder != null && !recorder.isLocked()) {
                    recorder.setEvidence(variable, loopOffset, state == null ? null : (double) state);
                }
                if (mustMatch != null) {
                    mustMatch.setState(variable, state, loopOffset);
                }
            }
        }
        if (s != null) {
            // now apply observations
            Table cache = null;
            Integer hash = null;
            // The table cache is only consulted when not recording, and the hash from the lookup
            // is reused to store a newly built table.
            if (!record && tableCache != null) {
                Pair<Table, Integer> pair = new Pair<>();
                tableCache.lookupCachedTable(table, s, pair);
                cache = pair.first;
                hash = (int) pair.second;
            }
            r = cache;
            if (r == null) {
                r = table.instantiate(s);
                if (!record && tableCache != null) {
                    tableCache.putCachedTable(table, hash, r);
                }
            }
            if (record) {
                // log of new total / old total
                double oldSum = table.sum();
                double newSum = r.sum();
                // For example, an original total of 1.0 reduced to 0.25 gives ln 0.25 - ln 1.0,
                // about -1.386.
                wHolder.value = (Math.log(newSum) - Math.log(oldSum));
                if (recorder != null && !recorder.isLocked()) {
                    recorder.addWeight(wHolder.value);
                }
            }
        }
        return r;
    }

    /**
     * Every change notification sets a one-way flag that nothing resets, so a sampler whose
     * network changed stays unusable.
     */
    static final class NetworkModificationMonitor implements NetworkMonitor {
        private boolean modified = false;

        private NetworkModificationMonitor() {
        }

        public final boolean isModified() {
            return modified;
        }

        @Override
        public final void nodeCollectionChange(int index, Node add, Node remove, CollectionAction action, boolean complete) {
            modified = true;
        }

        @Override
        public final void variableCollectionChange(int index, Variable add, Variable remove, CollectionAction action, boolean complete) {
            modified = true;
        }

        @Override
        public final void linkCollectionChange(int index, Link add, Link remove, CollectionAction action, boolean complete) {
            modified = true;
        }

        @Override
        public final void statesCollectionChange(Variable variable, int index, State add, State remove, CollectionAction action, boolean complete) {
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
