/*
 * Builds a hierarchy of latent parents above a set of unlinked data nodes and changes the network
 * in place. learn validates the request, then learnLevels first learns any null distributions on
 * other nodes and then builds levels. Each level adds one latent parent over the active nodes,
 * scores each child against every latent state by KL divergence, and groups the children by their
 * strongest state. The level latent is then removed, each multi-node group gets its own latent,
 * and those latents plus any singletons become the next active nodes.
 */
package com.selreto.learning.structure;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.NodeGroup;
import com.selreto.NoisyType;
import com.selreto.State;
import com.selreto.Table;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableValueType;
import com.selreto.analysis.AutoInsight;
import com.selreto.analysis.AutoInsightKLDivergence;
import com.selreto.analysis.AutoInsightOptions;
import com.selreto.analysis.AutoInsightOutput;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.data.EvidenceReaderCommandFactory;
import com.selreto.inference.InconsistentEvidenceException;
import com.selreto.learning.parameters.DistributionSpecification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.CancellationException;

public final class HierarchicalStructuralLearning implements StructuralLearning {

    /**
     * Always throws; use the overload taking an EvidenceReaderCommandFactory, because learnLevels
     * calls create on the factory and also hands the factory to LatentLearner.
     */
    public final StructuralLearningOutput learn(EvidenceReaderCommand evidenceReaderCommand, List<Node> nodes, StructuralLearningOptions options) {
        throw new UnsupportedOperationException("Please use another overload of method Learn");
    }


    /**
     * Validates in a fixed order: null arguments, options type, each node, empty list, then link
     * constraints. It then learns in place, taking the network from the first node. The result
     * wraps every link the network holds afterwards, not only links this call added.
     */
    public final StructuralLearningOutput learn(final EvidenceReaderCommandFactory evidenceReaderCommandFactory, List<Node> nodes, StructuralLearningOptions options) {

        if (evidenceReaderCommandFactory == null) {
            throw new NullPointerException("evidenceReaderCommandFactory");
        }

        if (nodes == null) {
            throw new NullPointerException("nodes");
        }

        if (options == null) {
            throw new NullPointerException("options");
        }

        // Only HierarchicalStructuralLearningOptions is accepted; any other
        // StructuralLearningOptions implementation leaves opts null and is rejected below with
        // IllegalArgumentException.
        HierarchicalStructuralLearningOptions opts;
        if (options instanceof HierarchicalStructuralLearningOptions) {
            opts = (HierarchicalStructuralLearningOptions)options;
        }
        else {
            opts = null;
        }

        if (opts == null) {
            String allowed = String.format("options must be of type [%s].", HierarchicalStructuralLearningOptions.class.getName());
            throw new IllegalArgumentException("options: " + allowed);
        }

        // Each node must have a network, be contemporal, not be a function node and have no noisy
        // type; the first failing node stops validation with its exception.
        for(Node node : nodes) {
            if(node.getNetwork() == null) {
                throw new IllegalStateException("All nodes must belong to a network");
            }
            if(node.getTemporalType() != TemporalType.CONTEMPORAL) {
                throw new UnsupportedOperationException("This algorithm does not currently support temporal nodes");
            }
            if(Combinations.isFunctionNode(node, false)) {
                throw new IllegalStateException("Function nodes cannot be included in the list of nodes to be learned.");
            }
            if(node.getDistributionOptions().getNoisyType() != NoisyType.NONE) {
                throw new UnsupportedOperationException("This algorithm does not currently support noisy nodes");
            }            
        }

        // Checked after the loop because an empty list passes the loop trivially; nodes.get(0)
        // below needs at least one node.
        if (nodes.size() == 0) {
            throw new IllegalStateException("Zero nodes detected");
        }

        // A non-empty constraint collection is rejected outright, whatever the methods or failure
        // modes of its constraints.
        if (opts.getLinkConstraints().size() > 0) {
            throw new UnsupportedOperationException("This algorithm does not currently support link constraints");
        }

        final Network network = nodes.get(0).getNetwork();

        learnLevels(network, nodes, evidenceReaderCommandFactory, opts);

        // A cancellation requested during the last stage of learnLevels surfaces here as
        // CancellationException instead of a result.
        checkCancellation(options);

        // Every link in the network is wrapped, including links that already existed between nodes
        // outside the learned set before the call.
        final HierarchicalLinkOutput[] linkOutputs = new HierarchicalLinkOutput[network.getLinks().size()];
        for (int i = 0; i < network.getLinks().size(); i++) {
            Link link = network.getLinks().get(i);
            linkOutputs[i] = new HierarchicalLinkOutput(link);
        }

        return new HierarchicalStructuralLearningOutput(Arrays.asList(linkOutputs));
    }

    /**
     * Builds the adapter handed to LatentLearner. It carries the label and turns each message
     * parameter, cast to String, into a HierarchicalStructuralLearningProgressInfo.
     */
    private static StructuralProgressAdapter createProgressReporter(StructuralLearningProgress progress, final String label) {
        return new StructuralProgressAdapter(progress, label, new ResultFunction() {
            @Override
            public Object apply(Object parameter) {
                String message = (String)parameter;
                return new HierarchicalStructuralLearningProgressInfo(message);
            }
        });
}

    /**
     * Mutates the network: adds latent nodes, may add node groups and rewrites the children's
     * distributions. Each learned node must start with zero links. Nodes outside the set keep
     * their distributions, except those that were null: these are learned temporarily and reset to
     * null at the end.
     */
    private static void learnLevels(Network network, List<Node> nodes, EvidenceReaderCommandFactory evidenceReaderCommandFactory, HierarchicalStructuralLearningOptions options) {

        List<Variable> dataVariables = new ArrayList<Variable>();
        for (Node node : nodes) {
            for(Variable variable : node.getVariables()) {
                dataVariables.add(variable);
            }
        }

        final List<Variable> latentVariables = new ArrayList<Variable>();
        final boolean softIsObserved = true;
        final boolean reportLatent = true;
        final boolean requireCases = true;
        Combinations.requiresInference(network, dataVariables, evidenceReaderCommandFactory, latentVariables, softIsObserved, reportLatent, requireCases);

        List<Node> activeNodes = new ArrayList<Node>();
        for(Node node : nodes) {
            // Any node with one or more links stops learning with UnsupportedOperationException,
            // after the inference check above has already run.
            if(node.getLinks().size() > 0) {
                throw new UnsupportedOperationException("Nodes passed to the learning algorithm must have zero links.  To enforce links, use link constraints.");
            }
            activeNodes.add(node);
        }

        int level = 0;

        // Gives constant-time membership tests while every network node is scanned below.
        Set<Node> activeSet = new HashSet<Node>(activeNodes);

        // fill any nulls
        List<DistributionSpecification> specifications = new ArrayList<DistributionSpecification>();
        // Only nodes outside the learned set are scanned; each null distribution entry becomes a
        // specification, so it is learned once before any level is built.
        for(Node node : network.getNodes()) {            
            if(activeSet.contains(node)) {
                continue;
            }
            for(Entry<NodeDistributionKey, Distribution> entry : node.getDistributions().entrySet()) {
                if (entry.getValue() == null) {
                    specifications.add(new DistributionSpecification(node, entry.getKey()));
                }
            }
        }

        // Parameters are learned with a fresh reader created from the factory for this network,
        // and only if at least one null entry was found.
        if (specifications.size() > 0) {
            StructuralProgressAdapter progress = createProgressReporter(options.getProgress(), "Learning null distributions");
            LatentLearner.learnParameters(network, specifications, evidenceReaderCommandFactory.create(network), options.getInferenceFactory(), options.getCancellation(), progress, options.getMaximumIterations());
        }

        // Each pass builds one level and either stops the loop or replaces activeNodes with the
        // next level's roots. Example: groups {A} and {B,C,D} give next active nodes A and the new
        // latent over B, C and D, so the loop runs again with two nodes.
        while (activeNodes.size() > 1) {
            level++;

            // Levels count from 1 and the limit is inclusive. With a maximum of 2, levels 1 and 2
            // run and level 3 breaks before any work; null means no limit.
            if(options.getMaximumLevels() != null) {
                if(level > options.getMaximumLevels()) {
                    // finished
                    break;
                }
            }

            checkCancellation(options);

            String progressMessage = "Learning level " + level + ", " + activeNodes.size() + " children";

            reportProgress(options, progressMessage);

            StructuralProgressAdapter progress = createProgressReporter(options.getProgress(), progressMessage);

            // Trial latent parent over all active nodes, with candidate state counts taken from
            // maximumGroupsPerLevel; runsPerConfiguration defaults to 1 when null.
            // substituteLatentVariable removes its node again in the root case and in the
            // regrouping case.
            final Variable latentVariable = LatentLearner.addLatentVariable(network, activeNodes, getCandidateCounts(options, SubgroupKind.GROUPS), options.getRunsPerConfiguration()!=null ? options.getRunsPerConfiguration() : 1,
            evidenceReaderCommandFactory, options.getInferenceFactory(), options.getCancellation(), progress, false, "Latent", false, options.getPartitions(), options.getMaximumIterations(), true);

            checkCancellation(options);

            // A one-state latent cannot split the children, so it is removed and the current
            // active nodes become the top of the hierarchy.
            if (latentVariable.getStates().size() == 1) {
                // learned a single cluster, so this is the root

                substituteLatentVariable(network, activeNodes, latentVariable);

                break;
            }


            // Each active node is assigned to the latent state with its largest KL divergence; the
            // map keys are state indexes.
            Map<Integer, List<Node>> grouped = groupByBestState(activeNodes, computeKLDivergences(activeNodes, latentVariable, options));

            // determine if we found at least one bigger group
            boolean dead = true;
            // Example: groups of sizes 1, 3 and 1 clear dead because one group holds three nodes;
            // sizes 1, 1 and 1 leave it set.
            for (Entry<Integer, List<Node>> entry : grouped.entrySet()) {
                if (entry.getValue().size() > 1) {
                    // found at least one bigger group
                    dead = false;
                }
            }

            // Breaking here skips substituteLatentVariable, so this level's latent node remains in
            // the network.
            if (dead) {
                // every group holds a single node, so stop
                break;
            }

            // remove the latent variable and restore the children's distributions without it
            substituteLatentVariable(network, activeNodes, latentVariable);

            // recurse into sub-groups
            activeNodes.clear();

            // Counts processed groups only for the progress text; HashMap iteration decides the
            // group order, so the numbering does not follow state index.
            int done = 0;
            for (Entry<Integer, List<Node>> entry : grouped.entrySet()) {

                done++;

                String subProgressMessage = "Level " + level + ", processing sub-group " + done + "/" + grouped.size();

                reportProgress(options, subProgressMessage);

                List<Node> subGroup = entry.getValue();

                StructuralProgressAdapter subProgress = createProgressReporter(options.getProgress(), subProgressMessage);

                // A single node is carried up unchanged and competes again at the next level.
                if (subGroup.size() == 1) {
                    // single sub-group
                    activeNodes.add(subGroup.get(0));
                }
                else if (subGroup.size() > 1) {
                    // multiple nodes in sub-group
                    checkCancellation(options);

                    // The sub-group latent takes its candidate counts from maximumClustersPerGroup
                    // and passes true where the level latent passed false. This latent is kept,
                    // and its node joins the next level.
                    final Variable subLatent = LatentLearner.addLatentVariable(network, subGroup, getCandidateCounts(options, SubgroupKind.CLUSTERS), options.getRunsPerConfiguration()!=null ? options.getRunsPerConfiguration() : 1,
                    evidenceReaderCommandFactory, options.getInferenceFactory(), options.getCancellation(), subProgress, true, "Latent", false, options.getPartitions(), options.getMaximumIterations(), true);

                    checkCancellation(options);

                    activeNodes.add(subLatent.getNode());

                    // Tags each child of the new latent with a fresh group name. If "X children"
                    // already exists, the loop tries "X children2", then "X children3", until a
                    // name is unused.
                    if (options.getAddNodeGroups()) {
                        String baseName = subLatent.getName() + " children";
                        String groupName = baseName;
                        int num = 2;
                        while (network.getNodeGroups().get(groupName) != null) {
                            groupName = baseName + num;
                            num++;
                        }
                        NodeGroup group = new NodeGroup(groupName);
                        network.getNodeGroups().add(group);
                        for (Node node : subGroup) {
                            node.getGroups().add(group.getName());
                        }
                    }
                }
                else {
                    // Never reached: groupByBestState creates each list only when it adds a node,
                    // so every group holds at least one node.
                    throw new IllegalStateException();
                }
            }
        }

        // clear specifications
        for (DistributionSpecification specification : specifications) {
            // Sets each distribution that was null on entry back to null, so the temporary
            // parameters learned above are not kept. An exception escaping the loop skips this
            // reset.
            specification.getNode().getDistributions().set(specification.getKey(), null);
        }

    }

    /**
     * Removes the latent node and rebuilds each original node's distributions without the latent.
     * The snapshot is taken first because marginalizeDistributions requires each child's slots to
     * be empty after the removal and works only from these copies.
     */
    private static void substituteLatentVariable(Network network, List<Node> originalNodes, Variable latentVariable) {
        List<Map<NodeDistributionKey, Distribution>> distributionsCopies = new ArrayList<Map<NodeDistributionKey, Distribution>>(originalNodes.size());

        for (int i = 0; i < originalNodes.size(); i++) {
            Node node = originalNodes.get(i);
            Map<NodeDistributionKey, Distribution> copy = new HashMap<NodeDistributionKey, Distribution>();

            distributionsCopies.add(copy);

            for (Entry<NodeDistributionKey, Distribution> entry : node.getDistributions().entrySet()) {
                copy.put(entry.getKey(), entry.getValue());
            }
        }

        network.getNodes().remove(latentVariable.getNode());

        for (int i = 0; i < originalNodes.size(); i++) {
            marginalizeDistributions(latentVariable, originalNodes.get(i), distributionsCopies.get(i));
        }
    }

    /**
     * For each saved distribution, builds a replacement over the same sorted variables minus the
     * latent, marginalizes the original onto it, normalizes it and stores it under the same key.
     * Any continuous variable among the remaining ones selects CLGaussian; otherwise a Table is
     * used.
     */
    private static void marginalizeDistributions(Variable latentVariable, Node newNode, Map<NodeDistributionKey, Distribution> distributions) {
        for (Entry<NodeDistributionKey, Distribution> entry : distributions.entrySet()) {
            // Throws if the slot is still filled, which means removing the latent node did not
            // clear it as this method requires.
            if (newNode.getDistributions().get(entry.getKey()) != null) {
                throw new IllegalStateException();
            }

            Distribution original = entry.getValue();

            List<VariableContext> newContexts = new ArrayList<VariableContext>();
            boolean continuous = false;

            // Only the variable identical to this latent is dropped; every other context is kept
            // in sorted order, including latents from earlier levels.
            for (VariableContext context : original.getSortedVariables()) {
                if (context.getVariable() == latentVariable) {
                    continue;
                }
                newContexts.add(context);

                if (context.getVariable().getValueType() == VariableValueType.CONTINUOUS) {
                    continuous = true;
                }
            }

            Distribution replacement;
            if (continuous) {
                replacement = new CLGaussian(newContexts);
            }
            else {
                replacement = new Table(newContexts);
            }
            replacement.marginalize(original);

            replacement.getTable().normalize(true);

            newNode.getDistributions().set(entry.getKey(), replacement);
        }
    }

    /**
     * Picks, for each node, the index of its largest divergence. Ties keep the lowest index
     * because the comparison is strict: [0.2, 0.7, 0.7] gives state 1. Rows must be non-empty;
     * here the latent has at least two states.
     */
    private static Map<Integer, List<Node>> groupByBestState(List<Node> nodes, double[][] KLDivergences) {
        final int[] bestStates = new int[nodes.size()];
        for (int i = 0; i < nodes.size(); i++) {
            double[] divergences = KLDivergences[i];
            double maxValue = divergences[0];
            int maxArgument = 0;
            for (int j = 1; j < divergences.length; j++) {
                if (divergences[j] > maxValue) {
                    maxValue = divergences[j];
                    maxArgument = j;
                }
            }
            bestStates[i] = maxArgument;
        }


        // Nodes sharing a best state form one list in input order; a state that wins no node gets
        // no entry.
        final Map<Integer, List<Node>> result = new HashMap<Integer, List<Node>>();
        for (int i = 0; i < nodes.size(); i++) {
            Node node = nodes.get(i);
            int state = bestStates[i];
            List<Node> nodeGroup = result.get(state);
            if (nodeGroup == null) {
                nodeGroup = new ArrayList<Node>();
                result.put(state, nodeGroup);
            }
            nodeGroup.add(node);
        }

        return result;
    }

    /**
     * Returns one row per node and one column per latent state. Entry [i][s] is the KL divergence
     * that AutoInsight reports for node i's variable given latent state s. Rows are allocated
     * during the first state's pass.
     */
    private static double[][] computeKLDivergences(List<Node> nodes, Variable latentVariable, HierarchicalStructuralLearningOptions options) {
        final double[][] result = new double[nodes.size()][];

        final AutoInsightOptions autoInsightOptions = new AutoInsightOptions();
        autoInsightOptions.setInferenceFactory(options.getInferenceFactory());
        autoInsightOptions.setKLDivergence(AutoInsightKLDivergence.SIMPLE);

        final List<Variable> variables = new ArrayList<Variable>();

        for (Node node : nodes) {
            // Any node that does not have exactly one variable throws IllegalStateException here.
            if (node.getVariables().size() != 1) {
                // can't support multi-dimensional nodes
                throw new IllegalStateException("Node has zero variables");
            }
            if (node.getVariables().size() > 1) {
                throw new UnsupportedOperationException("Multi-variables not yet supported");
            }
            variables.add(node.getVariables().get(0));

        }

        for (int latentState = 0; latentState < latentVariable.getStates().size(); latentState++) {
            State state = latentVariable.getStates().get(latentState);

            AutoInsightOutput output = null;

            try {
                // AutoInsight is computed once per latent state for all variables together; an
                // InconsistentEvidenceException is rethrown unchecked.
                output = AutoInsight.calculate(state, variables, null, autoInsightOptions);
            } catch (InconsistentEvidenceException e) {
                throw new RuntimeException(e);
            }

            for (int i = 0; i < variables.size(); i++) {
                double[] divergences = result[i];
                if (divergences == null) {
                    divergences = new double[latentVariable.getStates().size()];
                    result[i] = divergences;
                }

                // The indexing relies on the i-th variable output matching the i-th variable
                // passed to AutoInsight.calculate.
                divergences[latentState] = output.getVariableOutputs().get(i).getKLDivergence();
            }
        }

        return result;
    }

    /**
     * Integer constants that select which option bounds the candidate counts; values returns a
     * copy, so callers cannot change KINDS.
     */
    static final class SubgroupKind {
        public static final int GROUPS = 1;
        public static final int CLUSTERS = 2;
        private static final int[] KINDS = new int[] { GROUPS, CLUSTERS };

        public static int[] values() {
            return KINDS.clone();
        }
    }

    /**
     * GROUPS reads maximumGroupsPerLevel and CLUSTERS reads maximumClustersPerGroup, either of
     * which may be null. Each passes a different flag to LatentLearner.candidateClusterCounts, and
     * any other kind throws.
     */
    private static List<Integer> getCandidateCounts(HierarchicalStructuralLearningOptions options, int kind) {
        List<Integer> result;
        switch (kind) {
            case SubgroupKind.GROUPS:
                result = LatentLearner.candidateClusterCounts(options.getMaximumGroupsPerLevel(), true);
                break;

            case SubgroupKind.CLUSTERS:
                result = LatentLearner.candidateClusterCounts(options.getMaximumClustersPerGroup(), false);
                break;

            default:
                throw new IllegalStateException();
        }
        return result;
    }

    /**
     * Does nothing when no progress callback is set; otherwise it sends the message straight to
     * the callback, without an adapter.
     */
    private static void reportProgress(HierarchicalStructuralLearningOptions options, String message) {
        if (options.getProgress() == null) {
            return;
        }
        HierarchicalStructuralLearningProgressInfo progress = new HierarchicalStructuralLearningProgressInfo(message);
        options.getProgress().update(progress);
    }

    /**
     * Polled only between stages, so a cancel request is seen at the next check here or wherever
     * LatentLearner reads the same Cancellation. A null cancellation skips the check.
     */
    private static void checkCancellation(StructuralLearningOptions options) {
        if (options.getCancellation() != null) {
            if (options.getCancellation().getCancel()) {
                throw new CancellationException();
            }
        }
    }

    


}
