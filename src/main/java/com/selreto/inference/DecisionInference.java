/*
 * Resolves the decision nodes of a Bayesian network by single policy updating, then answers the
 * caller's query with the chosen policies in place. query drives the flow: prepare builds or
 * reuses a FactorSet holding a mirrored network, its inference engine and the decision and utility
 * variables in topological order. For the light algorithm with several utilities, prepare also
 * builds a PolicyState network without the leaf utility. Evidence on decisions is moved out of the
 * engine into a mask, iterateDecisions keeps replacing each decision's table with its best-utility
 * choice until no table changes, and queryWithAlgorithm runs the final query; NetworkChangeMonitor
 * calls reset on any network change so that prepare rebuilds.
 */
package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.NodeDistributionKind;
import com.selreto.PropagationMethod;
import com.selreto.Table;
import com.selreto.TableIterator;
import com.selreto.TemporalType;
import com.selreto.TopologicalSort;
import com.selreto.TopologicalSortNodeInfo;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableKind;
import com.selreto.VariableValueType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Inference for Bayesian Networks with decision nodes
 */
final class DecisionInference {

    private Network network;
    /** Held here, as the network holds its monitors only weakly. */
    private NetworkChangeMonitor networkMonitor;
    /**
     * Per-algorithm working state built by prepare; it is null before the first query and after
     * reset, and a null value makes the next prepare rebuild it.
     */
    private FactorSet state;
    /**
     * Built only for the light algorithm with more than one utility variable and null otherwise;
     * query checks it before syncing evidence into the policy engine.
     */
    private PolicyState policyState;
    /**
     * The unresolved algorithm from the last prepare, so DEFAULT followed by
     * SINGLE_POLICY_UPDATING_LIGHT still counts as a change and rebuilds the state, even though
     * both resolve to the same algorithm.
     */
    private DecisionAlgorithm lastAlgorithm = null;
    /**
     * Creates the inner inference engines and the query options handed to them.
     */
    private InferenceFactory factory;

    public DecisionInference(Network network, InferenceFactory factory) {
        if (network == null) {
            throw new NullPointerException();
        }
        this.factory = factory;
        this.network = network;
        // Registering with the network means any structural or distribution change calls reset.
        this.networkMonitor = new NetworkChangeMonitor(network, this);
    }

    /**
     * Maps DEFAULT to the light algorithm and returns every other value unchanged; each algorithm
     * comparison in this class goes through it first.
     */
    private static DecisionAlgorithm resolveAlgorithm(DecisionAlgorithm algorithm) {
        if (algorithm == DecisionAlgorithm.DEFAULT) {
            return DecisionAlgorithm.SINGLE_POLICY_UPDATING_LIGHT;
        }
        else {
            return algorithm;
        }
    }

    /**
     * Throws when no common utility descendant was found and returns silently otherwise.
     */
    private static void requireCommonUtilityDescendant(Variable commonUtility) {
        if (commonUtility == null) {
            throw new IllegalStateException("Decision graphs with multiple utility nodes must have a common " +
                    "descendant that is also a utility node.  To fix this, add an additional utility variable " +
                    "that is the child of all existing leaf utility variables.");
        }
    }

    /**
     * Resolve any decisions
     */
    private void iterateDecisions(
            QueryOptions options,
            QueryOutput output,
            DecisionAlgorithm prevAlgorithm)  throws InconsistentEvidenceException {

        DecisionAlgorithm algorithm = resolveAlgorithm(prevAlgorithm);

        // prepare only builds a PolicyState for the light algorithm when there is more than one
        // utility, so with zero or one utility the light algorithm runs as the full one; DEFAULT
        // with one utility thus becomes SINGLE_POLICY_UPDATING_FULL.
        if (algorithm==DecisionAlgorithm.SINGLE_POLICY_UPDATING_LIGHT &&
                hasAtMostOneNode(this.state.utilityCount)) {
            algorithm = DecisionAlgorithm.SINGLE_POLICY_UPDATING_FULL;
        }

         // No decisions under the full algorithm is an error here; query avoids this case by
         // returning early through isTrivial.
         if (this.state.decisions.size() == 0 && algorithm == DecisionAlgorithm.SINGLE_POLICY_UPDATING_FULL) {
             throw new IllegalStateException();
         }

        if (this.state.utilities.size() == 0) {
            // All current algorithms assume at least one utility
             throw new IllegalStateException("Decision graphs must have at least one utility variable.");
        }

         // A null common utility always makes the call below throw, so the rest of the method can
         // rely on commonUtility being set.
         if (this.state.commonUtility == null) {
             // Current algorithms assume a single utility corresponding to the
             // joint of multiple utilities
             requireCommonUtilityDescendant(this.state.commonUtility);
        }

        // there is one helper per decision (only supported on discrete decisions currently)
        DistributionHelper[] helpers = new DistributionHelper[this.state.decisions.size()];

        // For each decision, taken in topological order, a helper is built from its original
        // table, a factor over its family plus the common utility, an iteration order and an
        // evidence mask; the policy is then applied once so every decision starts from its masked
        // original table.
        for(int index = 0; index < this.state.decisions.size(); index++) {
            Variable decisionVariable = this.state.decisions.get(index);

            if (decisionVariable.getValueType() != VariableValueType.DISCRETE) {
                throw new UnsupportedOperationException("Only discrete decision variables are currently supported.");
            }

            if (decisionVariable.getNode().getVariables().size() != 1) {
                throw new UnsupportedOperationException("Multi variable decision nodes not currently supported.");
            }

            // decisions cannot be temporal
            if (decisionVariable.getNode().getTemporalType() != TemporalType.CONTEMPORAL) {
                throw new UnsupportedOperationException("Only contemporal decision nodes are currently supported.");
            }
            Distribution d = decisionVariable.getNode().getDistribution();

            List<VariableContext>  sortedForUpdate = new ArrayList<>();
            List<VariableContext>  withoutDecision = new ArrayList<>();
            VariableContext decision = null;

            // Every member of the decision's family is recreated with the decision as tail and
            // every other variable as head; both lists share these new contexts.
            for(VariableContext vc : d.getSortedVariables()) {

                boolean dec = vc.getVariable() == decisionVariable;

                VariableContext vc2 = new VariableContext(
                        vc.getVariable(),
                        vc.getTime(),
                        dec ? HeadTail.TAIL : HeadTail.HEAD);
                if (dec) {
                    decision = vc2;
                    sortedForUpdate.add(vc2);
                }
                else {
                    sortedForUpdate.add(vc2);
                    withoutDecision.add(vc2);
                }
            }

            // make decision last in list
            withoutDecision.add(decision);
            // place the leaf utility last, as head
            sortedForUpdate.add(new VariableContext(this.state.commonUtility, HeadTail.HEAD));

            CLGaussian source = new CLGaussian(sortedForUpdate);

            // A table of ones with zeros where hard evidence on a decision contradicts the row; it
            // stays fixed for all the sweeps below.
            Distribution decisionTable = newDecisionDistribution(decisionVariable.getNode(), this.state.evidence);

            // The copy taken in prepare is the table applyDecisionPolicy restarts from;
            // decisionDistributions is indexed in step with decisions.
            helpers[index] = new DistributionHelper(decisionVariable, this.state.decisionDistributions.get(index),  source,  withoutDecision, decisionTable);

            applyDecisionPolicy(helpers[index]);
        }

        // clear any query distributions from the inference. this should
        // prevent any calculations being performed that are ultimately
        // thrown away
        this.state.inference.getQueryDistributions().clear();

        boolean changed = false;

        // At most 100 sweeps: a sweep with no table change ends the loop, while a change on the
        // last allowed sweep leaves changed true and throws below.
        for (int iteration  = 0; iteration < 100; iteration++) {

            changed = false;

            // process the decisions in reverse order
            for(int helperIndex = helpers.length - 1; helperIndex >=0; helperIndex--) {

                DistributionHelper helper = helpers[helperIndex];

                // The snapshot is taken before the policy is reapplied, so the comparison below is
                // against whatever the previous sweep, or the initial application, left on the
                // node.
                Distribution before = helper.getVariable().getNode().getDistribution().copy();

                // Resetting to the masked original table means the factor queried next sees this
                // decision without its previous optimum, while the other decisions keep their
                // current choices.
                applyDecisionPolicy(helper);

                CLGaussian utilityFactor = helper.getUtilityFactor();

                // query the utility factor for this decision
                this.state.inference.getQueryDistributions().add(utilityFactor);

                // The inner query must run without decision handling, which query ensures by
                // passing options whose algorithm is NONE.
                if (options.getDecisionAlgorithm() != DecisionAlgorithm.NONE) {
                    throw new IllegalStateException();
                }

                // Computes the registered utility factor, directly with the full algorithm or
                // through the policy network with the light one.
                queryWithAlgorithm(options, output, algorithm);

                // remove it again before the next decision
                this.state.inference.getQueryDistributions().clear();

                // new policy: the state with the highest expected utility
                Distribution after = computeUtilityDistribution(helper, this.state.commonUtility);

                // The comparison is exact, so any floating-point difference counts as a change and
                // keeps the loop going.
                if (distributionsDiffer(before, after)) {
                    changed = true;
                }

                // The indicator table stays on the node, so decisions handled later in this sweep
                // and the final query both see it.
                helper.getVariable().getNode().setDistribution(after);
            }

            if (!changed) {
                break;
            }
        }

        if (changed) {
            throw new IllegalStateException("Decision inference did not converge.");
        }

        // Leaves the engine without query distributions so that query can install the caller's own
        // ones next.
        this.state.inference.getQueryDistributions().clear();

    }

    /**
     * Runs one inference under the given algorithm: the full algorithm queries the mirrored
     * network directly, while the light one first copies the decision tables into the policy
     * network and then hands the utility queries to EvidenceScope.
     */
    private void queryWithAlgorithm(
            QueryOptions options,
            QueryOutput output,
            DecisionAlgorithm algorithm) throws InconsistentEvidenceException {

        DecisionAlgorithm a = resolveAlgorithm(algorithm);

        // Same fallback as in iterateDecisions, so both choose the same branch for a given utility
        // count.
        if (a==DecisionAlgorithm.SINGLE_POLICY_UPDATING_LIGHT &&
                hasAtMostOneNode(this.state.utilityCount)) {
            a = DecisionAlgorithm.SINGLE_POLICY_UPDATING_FULL;
        }

        switch(a) {
            case SINGLE_POLICY_UPDATING_FULL:
                this.state.inference.query(options, output);
                break;
            case NONE:
                throw new IllegalStateException();
            case DEFAULT:
                // already converted a above to the correct ones
                throw new IllegalStateException();
            case SINGLE_POLICY_UPDATING_LIGHT:
                // ensure that the distribution values for all policy decision nodes
                // match that in the base network
                for( Variable v : this.state.decisions) {
                    Node baseNode = v.getNode();
                    Node node = this.policyState.network.getNodeMap().get(baseNode);
                    for(Map.Entry<NodeDistributionKey, Distribution> entry : baseNode.getDistributions().entrySet()) {
                        NodeDistributionKey key = entry.getKey();

                        entry.getValue();
                        // Only plain distributions are copied, so a decision node that also
                        // carries an experience or fading table is refused.
                        if (baseNode.getDistributions().get(key, NodeDistributionKind.EXPERIENCE) != null) {
                            throw new UnsupportedOperationException();
                        }
                        if (baseNode.getDistributions().get(key, NodeDistributionKind.FADING) != null) {
                           throw new UnsupportedOperationException();
                       }

                        // The key keeps its order, and its related node is translated into the
                        // policy network, or stays null when there is none.
                        NodeDistributionKey key2 = new NodeDistributionKey(
                                key.getOrder(),
                                key.getRelatedNode() == null ?
                                        null :
                                        this.policyState.network.getNodeMap().get(key.getRelatedNode()));

                        Distribution destination2 = node.newDistribution(key2);

                        // copy values from source to the copied distribution
                        EvidenceScope.copyDistributionValues(entry.getValue(), destination2, this.policyState.network.getVariableMap() );

                        // Stores the fresh copy under the translated key, replacing whatever the
                        // policy node held there.
                        node.getDistributions().set(key2, destination2);
                    }
                }

                // The queries currently registered on the main engine decide what is computed: the
                // utility factor during the sweeps, or the caller's distributions at the end.
                EvidenceScope.prepareUtilityQueries(
                    this.state.commonUtility,
                    this.policyState.leafUtilities,
                    this.state.inference.getQueryDistributions(),
                    this.policyState.inference,
                    this.policyState.network.getVariableMap(),
                    options,
                    output);
                break;
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Builds the FactorSet, and the PolicyState when needed, only when there is no state or the
     * requested algorithm differs from the last one; otherwise the existing mirrors and engines
     * are reused.
     */
    private void prepare(DecisionAlgorithm algo) {

        boolean changed = this.lastAlgorithm == null || algo != this.lastAlgorithm;

        if (this.state == null || changed) {

            DecisionAlgorithm algorithm = resolveAlgorithm(algo);

            this.state = new FactorSet();
            this.policyState = null;

            List<Variable> decisions = new ArrayList<>();
            List<Variable> utilities = new ArrayList<>();

            // These counts come from the caller's network and decide whether any mirror is built
            // at all.
            for (int i = 0; i < this.network.getVariables().size(); i++) {
                Variable variable = this.network.getVariables().get(i);
                if (variable.getKind() == VariableKind.DECISION) {
                    decisions.add(variable);
                }
                else if (variable.getKind() == VariableKind.UTILITY) {
                    utilities.add(variable);
                }
            }

            this.state.decisionCount = decisions.size();
            this.state.utilityCount = utilities.size();

            // For a trivial combination the state keeps only the two counts, which is all query
            // reads before returning false.
            if (!isTrivial(this.state.decisionCount, this.state.utilityCount, algorithm)) {

                // work on a copy of the network
                this.state.model = new NetworkMirror(this.network);

                this.state.decisions = new ArrayList<>();
                this.state.utilities = new ArrayList<>();
                this.state.decisionDistributions = new ArrayList<>();

                // visit the nodes in topological order
                Node[] sorted = TopologicalSort.sort(this.state.model.getNetwork());
                // Topological order puts each decision after its ancestors, and iterateDecisions
                // walks the resulting list backwards.
                for (int j = 0; j < sorted.length; j++) {
                    Node node = sorted[j];

                    for (int k = 0; k < node.getVariables().size(); k++) {
                        Variable v = node.getVariables().get(k);
                        if (v.getKind() == VariableKind.DECISION) {
                            this.state.decisions.add(v);
                            // The copy is taken before any sweep replaces the node's table, so
                            // applyDecisionPolicy can always restart from the original.
                            this.state.decisionDistributions.add(v.getNode().getDistribution().copy());
                        }
                        else if (v.getKind() == VariableKind.UTILITY) {
                            this.state.utilities.add(v);
                        }
                    }
                }

                this.state.commonUtility = EvidenceScope.findCommonUtility(this.state.utilities);
                if (this.state.commonUtility != null && this.state.commonUtility.getKind() != VariableKind.UTILITY) {
                    throw new IllegalStateException("The leaf descendant of all utility nodes must also be a utility node.");
                }

                this.state.inference = this.factory.createInferenceEngine(this.state.model.getNetwork());

                this.state.evidence = new DefaultEvidence(this.state.model.getNetwork());

                // single policy updating light
                if (algorithm == DecisionAlgorithm.SINGLE_POLICY_UPDATING_LIGHT && !hasAtMostOneNode(this.state.utilityCount)) {

                    requireCommonUtilityDescendant(this.state.commonUtility);

                    // the leaf utility may only have single-variable utility parents
                    for(Link parent : this.state.commonUtility.getNode().getLinksIn()) {
                       for(Variable v : parent.getFrom().getVariables()) {
                           if (v.getKind() != VariableKind.UTILITY) {
                               throw new UnsupportedOperationException(
                                   "The [" + algorithm + "] algorithm does not currently support leaf utility nodes with non-utility parents.");
                           }
                       }
                       if (parent.getFrom().getVariables().size() > 1) {
                           throw new UnsupportedOperationException(
                                   "The[" + algorithm + "] algorithm does not currently support multi-variable parents of the leaf utility.");
                       }
                    }

                    this.policyState = new PolicyState();

                    // A second mirror, built from the first, whose node map translates model nodes
                    // into policy nodes.
                    this.policyState.network = new NetworkMirror(this.state.model.getNetwork());

                    List<Node> delete = new ArrayList<>();
                    Node leaf = this.policyState.network.getNodeMap().get(this.state.commonUtility.getNode());

                    // The leaf utility copies are taken from the policy network before the leaf
                    // node itself is removed from it on the next line.
                    this.policyState.leafUtilities = EvidenceScope.copyLeafUtilityNodes(leaf, this.policyState.network.getNetwork(), delete, new IdGenerator());

                    this.policyState.network.getNetwork().getNodes().remove(leaf);

                   this.policyState.inference = this.factory.createInferenceEngine(this.policyState.network.getNetwork());
                }
            }
        }

        // Recorded even when nothing was rebuilt, so the next call compares against this request.
        this.lastAlgorithm = algo;
    }

    /**
     * Puts the decision's original table back on its node, with every entry whose evidence-mask
     * value is not above zero set to zero and the table normalized before and after masking; a
     * zero mask row forces that row to zero whatever the original held.
     */
    private static void applyDecisionPolicy(DistributionHelper helper) {

        Distribution updated = helper.getOriginalDistribution().copy();

        // transfer the new table to the decision node whilst ensuring
        // that values excluded by the evidence are 0

        Table u = updated.getTable();

        u.normalize(true);

        TableIterator ui = new TableIterator(u, u.getSortedVariables());
        // Both iterators walk their own table's sorted order, so the mask and the decision table
        // must share one layout; the mask comes from the same node's newDistribution.
        TableIterator ei = new TableIterator(helper.getEvidenceDistribution().getTable(), helper.getEvidenceDistribution().getTable().getSortedVariables());

        for(int i = 0; i < u.size(); i++) {

            boolean preserve = ei.getValue() > 0;

            if (!preserve) {
                ui.setValue(0);
            }
            ui.increment();
            ei.increment();
        }

        // Each iterator must end exactly at the row count, confirming that both tables were walked
        // in full.
        if (ui.getRow() != u.size()) {
            throw new IllegalStateException();
        }

        if (ei.getRow() != u.size()) {
            throw new IllegalStateException();
        }

        u.normalize(true);

        if (updated instanceof CLGaussian) {
            throw new UnsupportedOperationException("Continuous decision nodes not supported");
        }

        helper.getVariable().getNode().setDistribution(updated);
    }

    /**
     * Builds the evidence mask for a decision node: a table of ones over the node's family, where
     * a row becomes zero when hard evidence on a decision column names a different state. For
     * example, a three-state decision with hard evidence on state 1 keeps the state-1 rows at one
     * and zeroes states 0 and 2 for every parent combination.
     */
    private static Distribution newDecisionDistribution(Node source, DefaultEvidence evidence) {

        Distribution decisionDistribution = source.newDistribution();

        Table udecision = decisionDistribution.getTable();

        udecision.setAll(1.0);

        TableIterator ui = new TableIterator(udecision, udecision.getSortedVariables());

        // Reused buffer that receives the current row's state index for each sorted variable.
        int[] states = new int[udecision.getSortedVariables().size()];

        for(int uRow = 0; uRow < udecision.size(); uRow++) {

            ui.getStates(states);

            // Every decision column in the row is checked, so a parent that is itself a decision
            // with hard evidence also zeroes the rows that do not match it.
            for(int index = 0; index < udecision.getSortedVariables().size(); index++) {
                VariableContext vc = udecision.getSortedVariables().get(index);
                if (vc.getVariable().getKind() == VariableKind.DECISION) {
                    EvidenceType evidenceType = evidence.getEvidenceType(vc.getVariable());
                    switch (evidenceType) {
                        case NONE:
                            break;
                        case HARD:
                            Integer value = evidence.getState(vc.getVariable());
                            // Hard evidence without a stored state is treated as an inconsistent
                            // evidence store.
                            if (value == null) {
                                throw new IllegalStateException();
                            }
                            if (value != states[index]) {
                                ui.setValue(0);
                            }
                            break;
                        case SOFT:
                            throw new UnsupportedOperationException("Soft/virtual evidence not currently supported on decision variables");
                        case TEMPORAL:
                            throw new IllegalStateException("Temporal decision variables not currently supported");
                        default:
                            throw new UnsupportedOperationException();
                    }
                }
            }

            ui.increment();
        }

        // Continuous decision columns are only checked for their evidence type; the mask itself is
        // not changed for them.
        if (decisionDistribution instanceof CLGaussian) {
            // loop over all decision columns
            for (VariableContext vc : decisionDistribution.getSortedVariables()) {
                if (vc.getVariable().getValueType() == VariableValueType.CONTINUOUS &&
                        vc.getVariable().getKind() == VariableKind.DECISION) {
                    EvidenceType evidenceType = evidence.getEvidenceType(vc.getVariable());
                    switch (evidenceType) {
                        case NONE:
                            break;
                        case HARD:
                            throw new UnsupportedOperationException("Evidence on continuous decisions not yet supported");
                        case SOFT:
                            throw new UnsupportedOperationException("Soft/virtual evidence not currently supported on decision variables");
                        case TEMPORAL:
                            throw new IllegalStateException("Temporal decision variables not currently supported");
                        default:
                            throw new UnsupportedOperationException();
                    }
                }
            }
        }

        return decisionDistribution;
    }

    /**
     * Compares the two tables entry by entry with exact equality, over the size of before, and
     * returns true at the first difference. The two must be separate objects, since comparing a
     * table with itself could never show a change.
     */
    private static boolean distributionsDiffer(Distribution before, Distribution after) {

        if (before == after) {
            throw new IllegalStateException();
        }

        Table ubefore = before.getTable();
        Table uafter = after.getTable();

        for(int i = 0; i<  ubefore.size(); i++) {
            if (ubefore.get(i) != uafter.get(i)) {
                return true;
            }
        }

        if (before instanceof CLGaussian) {
            throw new UnsupportedOperationException();
        }

        return false;
    }

    /**
     * Turns the queried utility factor into a deterministic policy. Each row first gets its
     * probability times the conditional mean of finalUtility; then, for each combination of the
     * other family variables, the allowed decision state with the highest value gets 1 and the
     * rest get 0.
     */
    private static Distribution computeUtilityDistribution(
            DistributionHelper helper,
            Variable finalUtility) {

        CLGaussian source = helper.getUtilityFactor();

        Distribution crat = helper.getVariable().getNode().newDistribution();

        // Column of finalUtility among the factor's continuous head variables, used to read its
        // mean for each row.
        int mindex = source.getSortedContinuousHead().indexOf(finalUtility);

        if (crat instanceof CLGaussian) {
            throw new UnsupportedOperationException();
        }

        Table urat = crat.getTable();

        for(int i = 0; i < urat.size(); i++) {
            // a zero probability gives a zero expected utility
            double p = source.getTable().get(i);
            if (p == 0) {
                urat.set(i, 0);
            }
            else {
                urat.set(i, p * source.getMean(i, mindex));
            }
        }


        // get distribution with values all 0 and 1
        // where only one value per decision

        int stateCount = helper.getVariable().getStates().size();

        // Two iterators walk the same table in the helper's order: mutilTI reads a whole block of
        // stateCount rows before muri writes that block, so each block's values are read before
        // they are overwritten with 0 or 1.
        TableIterator mutilTI = new TableIterator(urat, helper.getIterationOrder());
        TableIterator muri = new TableIterator(urat, helper.getIterationOrder());

        TableIterator evidenceTI = new TableIterator(helper.getEvidenceDistribution().getTable(), helper.getIterationOrder());

        if (crat instanceof CLGaussian) {
            throw new UnsupportedOperationException();
        }

        // The helper's order puts the decision last, so each pass of this loop covers one
        // combination of the other variables; for example, 12 rows with 3 states give 4 blocks.
        for(int uri = 0; uri < urat.size()/stateCount; uri++) {

            Double muv = null;
            Integer muState = null;
            for(int rowState = 0; rowState < stateCount; rowState++) {

                boolean keep = evidenceTI.getValue() > 0;

                // only states allowed by the evidence are candidates
                if (keep) {
                    double muvi = mutilTI.getValue();
                    if (muv == null) {
                        muv=muvi;
                        muState = rowState;
                    }
                    else {
                        // Strict greater-than keeps the earliest state on ties, so values 4.0,
                        // 7.0, 7.0 choose state 1.
                        if (muvi > muv) {
                            muv=muvi;
                            muState = rowState;
                        }
                    }
                }


                mutilTI.increment();
                evidenceTI.increment();
            }

            // When the mask excludes every state of a block, state 0 is chosen.
            if (muState == null) {
                muState = 0;
            }

            for(int rowState = 0; rowState < stateCount; rowState++) {
                // Example: block values 2.0 and 5.0 with both states allowed become 0 and 1; with
                // the second state excluded they become 1 and 0.
                muri.setValue(rowState == muState ? 1.0 : 0.0);
                muri.increment();
            }
        }

        // Both iterators must have visited as many rows as the utility factor holds, which ties
        // the decision table's size to the factor's.
        if (mutilTI.getRow() != source.getTable().size()) {
            throw new IllegalStateException();
        }

        if (muri.getRow() != source.getTable().size()) {
            throw new IllegalStateException();
        }

        return crat;
    }

    /**
     * Returns false when the algorithm is NONE or the network is trivial for it, leaving the query
     * to the caller, and true once decisions are resolved and the visible query distributions are
     * filled. postProcessNodeInfo is read on entry and written back in the finally block, even
     * when an exception escapes.
     */
    public final boolean query(
            Inference visible,
            Evidence evidence,
            Evidence baseEvidence,
            QueryOptions options,
            QueryOutput output,
            boolean isDecision, CharRef<Map<Node, TopologicalSortNodeInfo>> postProcessNodeInfo)  throws InconsistentEvidenceException {

        Map<Node, TopologicalSortNodeInfo> ppni = postProcessNodeInfo.value;

        try {

            switch (options.getDecisionAlgorithm()) {
                case SINGLE_POLICY_UPDATING_FULL:
                case SINGLE_POLICY_UPDATING_LIGHT:
                case DEFAULT:

                    // 1 prepare
                    prepare(options.getDecisionAlgorithm());

                    // Uses the counts from prepare; for example, no decisions and one utility is
                    // trivial under DEFAULT, because DEFAULT resolves to the light algorithm.
                    if (isTrivial(this.state.decisionCount, this.state.utilityCount, options.getDecisionAlgorithm())) {
                        return false;
                    }

                    // 2 update model

                    // base evidence is not supported
                    if (baseEvidence != null && baseEvidence.size() != 0) {
                        throw new UnsupportedOperationException("Base evidence not yet supported for decision graphs");
                    }

                    if (options.getPropagation() != PropagationMethod.SUM) {
                        throw new UnsupportedOperationException("Inference with decision graphs does not currently support max propagation (MPE).");
                    }

                    // sync evidence
                    AdjacencyMatrix.copyEvidence(evidence, this.state.inference.getEvidence(), this.state.model.getVariableMap());

                    // This applies only when the light algorithm built a policy network; evidence
                    // on the leaf utility is refused, as the policy network no longer holds that
                    // leaf.
                    if (this.policyState != null && !hasAtMostOneNode(this.state.utilityCount)) {

                        // UTILITY evidence not supported for [SINGLE_POLICY_UPDATING]
                        Evidence u = this.state.inference.getEvidence();
                        if (u.getEvidenceType(this.state.commonUtility) != EvidenceType.NONE) {
                            throw new UnsupportedOperationException("The [" +
                                    DecisionAlgorithm.SINGLE_POLICY_UPDATING_LIGHT +
                                    "] algorithm does not support evidence on the leaf utility node [" +
                                    this.state.commonUtility.getName() + "].");
                        }

                        AdjacencyMatrix.copyEvidence(this.state.inference.getEvidence(), this.policyState.inference.getEvidence(), this.policyState.network.getVariableMap());
                    }

                    // Decision evidence is moved out of the engine into state.evidence, where
                    // newDecisionDistribution turns it into a mask, so a decision is not fixed
                    // during inference and only its candidate states are restricted.
                    this.state.evidence.clear();
                    for (Variable decision : this.state.decisions) {
                        Double value = this.state.inference.getEvidence().get(decision);
                        EvidenceTypes types = this.state.inference.getEvidence().getEvidenceTypes(decision);
                        this.state.evidence.set(decision, value, null, types.getInterventionType());
                        this.state.inference.getEvidence().clear(decision);
                    }

                    this.state.inference.getQueryDistributions().clear();

                    // The inner queries run with the algorithm NONE, as iterateDecisions requires,
                    // while the original algorithm is passed to it separately.
                    QueryOptions options2 = this.factory.createQueryOptions();
                    EvidenceScope.copyQueryOptions(options, options2, true);
                    options2.setDecisionAlgorithm(DecisionAlgorithm.NONE);

                    // Both engines were created by prepare and base evidence is refused above, so
                    // neither engine should hold any base evidence.
                    if (this.state.inference.getBaseEvidence() != null) {
                        throw new IllegalStateException("Unexpected error. Base evidence is not null.");
                    }

                    if (this.policyState != null && this.policyState.inference.getBaseEvidence() != null) {
                        throw new IllegalStateException("Unexpected error. Base evidence is not null.");
                    }

                    // 3 resolve decisions

                    iterateDecisions(options2, output, options.getDecisionAlgorithm());

                    // 4 query

                    AdjacencyMatrix.copyDistributionCollection(visible.getQueryDistributions(), this.state.inference.getQueryDistributions(), this.state.model.getVariableMap());

                    // Runs the caller's translated query distributions against the network whose
                    // decision tables now hold the chosen policies.
                    queryWithAlgorithm(options2, output, options.getDecisionAlgorithm());

                    // The results are copied back into the caller's distributions through the same
                    // variable map.
                    AdjacencyMatrix.copyDistributions(visible.getQueryDistributions(), this.state.inference.getQueryDistributions(), this.state.model.getVariableMap());

                    // 5 return
                    CharRef<Map<Node, TopologicalSortNodeInfo>> postProcessNodeInfo2 = new CharRef<>(ppni);

                    // Post-processing gets a fresh reference, so its updated node info is captured
                    // in ppni, which the finally block hands back to the caller.
                    PostProcessor.evaluateFunctions(visible, options, output, postProcessNodeInfo2);

                    ppni = postProcessNodeInfo2.value;

                    break;
                case NONE:
                    return false;
                default:
                    throw new IllegalArgumentException("Decision algorithm not recognised.");
            }

            return true;
        }
        finally {
            postProcessNodeInfo.value = ppni;
        }
    }

    /**
     * True for zero or one utility variable.
     */
    private static boolean hasAtMostOneNode(int utilityCount) {
        if (utilityCount <= 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when there is nothing to resolve: no decisions and no utilities, no decisions under the
     * full algorithm, or no decisions under the light algorithm with exactly one utility. For
     * example, no decisions with two utilities under the light algorithm is not trivial, so it is
     * processed with an empty decision list.
     */
    private static boolean isTrivial(
            int decisionCount, int utilityCount,
            DecisionAlgorithm algo) {
        DecisionAlgorithm algorithm = resolveAlgorithm(algo);
        if (decisionCount == 0 && utilityCount == 0) {
            return true;
        }
        else if (decisionCount == 0 && algorithm == DecisionAlgorithm.SINGLE_POLICY_UPDATING_FULL) {
            return true;
        }
        else if (decisionCount == 0 &&
                (algorithm == DecisionAlgorithm.SINGLE_POLICY_UPDATING_LIGHT && utilityCount == 1)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Clear decision state
     */
    public final void reset() {
        // lastAlgorithm is kept, but the null state alone makes the next prepare rebuild.
        this.state = null;
        this.policyState = null;
    }
}
