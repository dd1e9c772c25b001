/*
 * Learns the links among a set of nodes by greedy hill climbing over add, remove and reverse
 * moves, scoring each node's family with k-fold cross-validation. The public learn method
 * validates the nodes, copies their network, runs search on the copy and then copies each
 * resulting link back onto the original network. Search seeds required links and forbidden pairs
 * from link constraints and can prune add moves with independence test results. When data has
 * missing values, it wraps the evidence factory so that a trained cluster network fills those
 * values in. Each iteration builds candidate moves, rescores only the families a move changes, and
 * applies the single best move until none improves the total or an iteration limit, stop or cancel
 * is reached.
 */
package com.selreto.learning.structure;

import com.selreto.CLGaussian;
import com.selreto.Dag;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NoisyType;
import com.selreto.State;
import com.selreto.Table;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableValueType;
import com.selreto.data.CrossValidation;
import com.selreto.data.CrossValidationActions;
import com.selreto.data.CrossValidationNetwork;
import com.selreto.data.CrossValidationScore;
import com.selreto.data.CrossValidationTestResult;
import com.selreto.data.DataPartitioning;
import com.selreto.data.EvidenceReader;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.data.EvidenceReaderCommandFactory;
import com.selreto.data.ReadOptions;
import com.selreto.inference.Evidence;
import com.selreto.inference.InconsistentEvidenceException;
import com.selreto.inference.Inference;
import com.selreto.inference.InferenceFactory;
import com.selreto.inference.QueryDistribution;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;
import com.selreto.learning.parameters.InitializationMethod;
import com.selreto.learning.parameters.ParameterLearning;
import com.selreto.learning.parameters.ParameterLearningOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

/**
 * Holds no fields: every helper is static and all search state lives in locals of search and the
 * objects it creates.
 */
public final class SearchStructuralLearning implements StructuralLearning {
    /**
     * Always throws UnsupportedOperationException; scoring needs partitioned readers for each
     * cross-validation fold, which only the factory overload below can supply.
     */
    @Override
    public final StructuralLearningOutput learn(EvidenceReaderCommand evidenceReaderCommand, List<Node> nodes, StructuralLearningOptions options) {
        throw new UnsupportedOperationException("Please use another overload of method Learn");
    }

    /**
     * Validates the nodes and options, learns on a copy of their network and returns one
     * SearchLinkOutput per link in the learned copy. All validation, including the link-constraint
     * check, runs before the copy is made. On success the original network gains every learned
     * link, including links forced by A_TO_B constraints.
     */
    public final StructuralLearningOutput learn(EvidenceReaderCommandFactory evidenceFactory, List<Node> nodes, StructuralLearningOptions options1)
    {
        if (evidenceFactory == null) {
            throw new NullPointerException("evidenceReaderCommandFactory");
        }
        if (nodes == null) {
            throw new NullPointerException("nodes");
        }
        if (options1 == null) {
            throw new NullPointerException("options");
        }
        // Options of any other StructuralLearningOptions subtype are rejected, since the search
        // reads partition count, tolerance, inference factory, stopping and link constraints from
        // SearchStructuralLearningOptions.
        SearchStructuralLearningOptions options=(options1 instanceof SearchStructuralLearningOptions)?(SearchStructuralLearningOptions)options1:null;
        if(options==null) {
            throw new IllegalArgumentException(new StringBuilder("options: ").append(String.format("options must be of type [%s].", SearchStructuralLearningOptions.class.getName())).toString());
        }

        if (nodes.size()==0) {
            throw new IllegalStateException("Zero nodes detected");
        }

        Network network=null;
        // Serves both as the duplicate check, because add returns false on a repeated node, and as
        // the node set passed to link-constraint validation.
        HashSet nodeSet=new HashSet();
        for (int i=0;i<nodes.size();i++) {
            Node node=nodes.get(i);
            if (node==null) {
                throw new IllegalArgumentException("Nodes contains one or more null entries.");

            }
            if (node.getVariables().size()==0)
            {
                throw new IllegalStateException(String.format("Node [%s] has zero variables.", node.getName()));
            }
            if (Combinations.isFunctionNode(node, false))
            {
                throw new IllegalStateException("Function nodes cannot be included in the list of nodes to be learned.");
            }
            if (node.getNetwork()==null) {
                throw new IllegalStateException("All nodes must belong to a network");
            }
            // Only contemporal, non-noisy nodes are accepted; buildContexts applies the same two
            // checks again for every family it builds during the search.
            if (node.getTemporalType()!= TemporalType.CONTEMPORAL)
            {
                throw new UnsupportedOperationException("This algorithm does not currently support temporal nodes");
            }
            if (node.getDistributionOptions().getNoisyType()!=NoisyType.NONE)
            {
                throw new UnsupportedOperationException("This algorithm does not currently support noisy nodes");
            }
            // Links on the given nodes would be copied into the clone and trip the zero-link check
            // in search; required links must instead come from A_TO_B constraints, which search
            // adds itself.
            if (node.getLinks().size()>0)
            {
                throw new UnsupportedOperationException("Network must contain zero links.  To enforce links, use link constraints.");
            }

            if (!nodeSet.add(node))
            {
                throw new IllegalArgumentException(new StringBuilder("nodes: ").append(String.format("Duplicate node [%s] detected.", node.getName())).toString());
            }
            if (node.getNetwork()==null)
            {
                throw new IllegalArgumentException("Node does not belong to a network.");
            }
            // The first node fixes the network, and every later node must belong to that same
            // network instance.
            if (network==null)
            {
                network=node.getNetwork();
            }
            else
            {
                if (node.getNetwork()!=network)
                {
                    throw new IllegalArgumentException("All nodes must belong to the same network.");
                }
            }
        }

        // Constraints are checked against the original network and the chosen node set before
        // anything is copied or changed.
        Combinations.validateLinkConstraints(network, nodeSet, options.getLinkConstraints(), true);

        // Search mutates links, so it runs on a copy. Nodes are found in the copy by name in the
        // caller's order, so nodesCloned index i matches nodes index i.
        Network networkCloned=network.copy();
        List nodesCloned=new ArrayList();
        for (Node node : nodes)
        {
            nodesCloned.add(networkCloned.getNodes().get(node.getName(), true));
        }

        search(networkCloned, nodesCloned, evidenceFactory, options);

        // Every link in the copy, both constraint-forced and learned, is rebuilt between the
        // original nodes of the same names, keeps its temporal order and is added to the original
        // network. The outputs follow the copy's link order.
        SearchLinkOutput[] outputs=new SearchLinkOutput[networkCloned.getLinks().size()];
        for (int i=0;i<networkCloned.getLinks().size();i++){
            Link link=networkCloned.getLinks().get(i);
            Link clonedLink=link.copy(network.getNodes().get(link.getFrom().getName(), true), network.getNodes().get(link.getTo().getName(), true), link.getTemporalOrder());
            network.getLinks().add(clonedLink);
            outputs[i]=new SearchLinkOutput(clonedLink);
        }
        return new SearchStructuralLearningOutput(Arrays.asList(outputs));
    }

    /**
     * Builds the cross-validation contexts for one node's family as it would be after move, or as
     * it is now when move is null: the node's own variables as HEAD and each parent's variables as
     * TAIL. With parents A and B of C, REMOVE A->C gives C as HEAD and only B as TAIL, while ADD
     * D->C gives C as HEAD and A, B and D as TAIL. When a move is given, matchedParent must end
     * true, so calling this for a node the move does not touch throws IllegalStateException.
     */
    private static NodeContexts buildContexts(Node node, LinkMove move)
    {
        List<VariableContext> contexts=new ArrayList<VariableContext>();
        // Check we support this type of node
        if (node.getTemporalType()!=TemporalType.CONTEMPORAL)
        {
            throw new UnsupportedOperationException("This algorithm does not currently support temporal networks.");
        }
        if (node.getDistributionOptions().getNoisyType()!=NoisyType.NONE)
        {
            throw new UnsupportedOperationException("This algorithm does not currently support noisy nodes.");
        }

        for (Variable variable : node.getVariables())
        {
            contexts.add(new VariableContext(variable,null,HeadTail.HEAD));
        }

        boolean matchedParent=false;
        // A parent is dropped when its link starts at the move's source and the move removes or
        // reverses; reversing A->B thus drops A from the family of B.
        for (Link link : node.getLinksIn()) {
            // Is this link a parent of the node but will it be removed after the move?
            if (move!=null && link.getFrom()==move.getLink().getFrom() &&
                    (move.getType()==MoveType.REMOVE || move.getType()==MoveType.REVERSE))
            {
                if (move.getLink().getTo()!=node)
                {
                    throw new IllegalStateException();
                }
                matchedParent=true;
                continue;
            }
            for (Variable variable : link.getFrom().getVariables()) {
                contexts.add(new VariableContext(variable,null,HeadTail.TAIL));
            }
        }

        // ADD appends the new parent's variables to the To node's family. REVERSE, seen from the
        // From node, makes the old child its parent. The To side of a REVERSE was already handled
        // by the skipped parent above.
        if (move!=null)
        {
            if (move.getType()==MoveType.ADD)
            {
                if (move.getLink().getTo()!=node)
                {
                    throw new IllegalStateException();
                }
                for (Variable variable : move.getLink().getFrom().getVariables()) {
                    contexts.add(new VariableContext(variable,null,HeadTail.TAIL));
                }
                matchedParent=true;
            }
            if (move.getType()==MoveType.REVERSE && move.getLink().getFrom()==node)
            {
                for (Variable variable : move.getLink().getTo().getVariables()) {
                    contexts.add(new VariableContext(variable,null,HeadTail.TAIL));
                }
                matchedParent=true;
            }
        }
        if (move!=null && !matchedParent)
        {
            throw new IllegalStateException();
        }
        return new NodeContexts(node, contexts);
    }

    /**
     * Scores every node's current family in a single cross-validation run. Results come back in
     * contexts-list order, which is why results[i] is stored under nodes.get(i). Each DoublePair
     * holds the summed score and the summed weighted case count for that family.
     */
    private static Map<Node,DoublePair> scoreNodes(Network network,List<Node> nodes, final EvidenceReaderCommandFactory evidenceFactory, final SearchStructuralLearningOptions options)
    {
        List contextsList= new ArrayList();
        for (int i=0;i<nodes.size();i++){
            Node node=nodes.get(i);
            contextsList.add(buildContexts(node, null));
        }

        DoublePair[] results=scoreContexts(network, contextsList, evidenceFactory,options);
        Map<Node,DoublePair> map=new HashMap<Node,DoublePair>();
        for (int i=0;i<nodes.size();i++){
            map.put(nodes.get(i),results[i]);
        }
        return map;
    }

    /**
     * Runs k-fold cross-validation with the options' partition count and one metric. Each fold
     * trains a ParameterLearner on the training partition for all given contexts, then scores
     * those contexts on the held-out partition. combine sums the per-context pairs over all folds.
     * The returned array is indexed like nodeContexts, so callers can match results back to their
     * families.
     */
    private static DoublePair[] scoreContexts(final Network _network,List<NodeContexts> nodeContexts, final EvidenceReaderCommandFactory evidenceFactory,final SearchStructuralLearningOptions options)
    {
        CrossValidationActions action=new CrossValidationActions() {
            private Network network = _network;
            private List nodes = nodeContexts;
            private EvidenceReaderCommandFactory factory = evidenceFactory;
            private SearchStructuralLearningOptions learningOptions = options;

            @Override
            public CrossValidationNetwork learn(DataPartitioning trainingPartitioning) {
                // Partitioned readers come from the factory, so once search has wrapped it with
                // the inferring factory, training rows arrive with missing values already filled.
                ParameterLearner model = ParameterLearner.create(network, nodes, factory.createPartitioned(network, trainingPartitioning, learningOptions.getPartitionCount()), learningOptions.getCancellation(), learningOptions.getState());
                return new SearchNetwork(network, model);
            }

            @Override
            public CrossValidationTestResult[] test(DataPartitioning testPartitioning, CrossValidationNetwork crossValidationNetwork) {
                SearchNetwork searchNetwork=(SearchNetwork)crossValidationNetwork;
                ParameterLearner model=searchNetwork.getModel();
                // The test reader is built for the network carried by the SearchNetwork from
                // learn, which is the network the model was trained on.
                EvidenceReaderCommand evidenceReaderCommand=factory.createPartitioned(crossValidationNetwork.getNetwork(),testPartitioning,learningOptions.getPartitionCount());

                learningOptions.getCancellation();
                DoublePair[] scores=model.computeScores(evidenceReaderCommand);
                ScoreTestResult result=new ScoreTestResult(scores);
                return new ScoreTestResult[]{result};
            }

            @Override
            public CrossValidationScore combine(int metric, CrossValidationTestResult[] testResults) {
                // Only metric 0 can arrive, because kFold below is called with a single metric.
                if (metric!=0){
                    throw new IllegalStateException();
                }
                ScoreTestResult[] scoreTestResults = new ScoreTestResult[testResults.length];
                for (int i = 0; i < scoreTestResults.length; i++) {
                    scoreTestResults[i]=(ScoreTestResult) testResults[i];
                }
                return new CombinedScore(scoreTestResults);
            }
        };
        // Exactly one combined score is expected for the single metric; its per-context pairs are
        // the result, not its getScore value.
        CrossValidationScore[] scores=CrossValidation.kFold(options.getPartitionCount(), 1, action);
        if (scores.length!=1) {
            throw new IllegalStateException();
        }
        CombinedScore score=(CombinedScore) scores[0];
        return score.getScores();
    }


    /**
     * Only A_TO_B, used as a required link, and NOT_A_TO_B_OR_B_TO_A, used as a forbidden pair,
     * are accepted. The three other named methods throw UnsupportedOperationException naming the
     * method, and any other value throws without a message.
     */
    private static void checkSupportedConstraint(LinkConstraint constraint)
    {
        switch (constraint.getMethod())
        {
            case A_TO_B:
                return;
            case NOT_A_TO_B_OR_B_TO_A:
                return;
            case A_TO_B_IF_EXISTS:
                throw new UnsupportedOperationException(new StringBuilder("This algorithm does not support link constraint method [").append(constraint.getMethod()).append("]").toString());
            case A_TO_B_OR_B_TO_A:
                throw new UnsupportedOperationException(new StringBuilder("This algorithm does not support link constraint method [").append(constraint.getMethod()).append("]").toString());
            case A_TO_B_IF_CHOICE:
                throw new UnsupportedOperationException(new StringBuilder("This algorithm does not support link constraint method [").append(constraint.getMethod()).append("]").toString());
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Hill-climbs the network's link set in place. It requires the network to start with no links,
     * then seeds constraints, optional independence results and optional inference-based filling
     * of missing data. It caches per-node scores and repeatedly applies the best improving move.
     * nodes must be non-empty and belong to network, since buildMoves takes the network from the
     * first node.
     */
    private static void search(Network network, List<Node> nodes, EvidenceReaderCommandFactory evidenceFactory, SearchStructuralLearningOptions options) {
        // Cache variables
        List<Variable> variables=new ArrayList<Variable>();
        // Lists the variables of all learned nodes in node order; the list feeds the independence
        // tests, latent detection and the variable order of the inferring reader.
        for (Node node : nodes) {
            for (Variable variable : node.getVariables()) {
                variables.add(variable);
            }
        }

        // Required links are added just below, so the empty-network check must run before the
        // constraints are processed.
        if (network.getLinks().size()!=0){
            throw new IllegalStateException();
        }

        // Try and improve scores by adding, removing or reversing links.

        // All going well, the score should monotonically increase.

        LinkConstraintSet requiredCs = new LinkConstraintSet(network.getNodes().size());
        LinkConstraintSet forbiddenCs = new LinkConstraintSet(network.getNodes().size());

        // A_TO_B constraints become real links at once and go into requiredCs so buildMoves never
        // removes or reverses them; NOT_A_TO_B_OR_B_TO_A constraints go into forbiddenCs so
        // isAddable refuses those links. Constraint nodes are looked up by name because the
        // constraints were validated against the original network, not this copy.
        for (LinkConstraint constraint : options.getLinkConstraints()){

            // Always check supported
            Node nodeA = network.getNodes().get(constraint.getA().getName(),true);
            Node nodeB = network.getNodes().get(constraint.getB().getName(),true);
            checkSupportedConstraint(constraint);

            switch (constraint.getMethod()) {
                // A missing temporal order on the constraint becomes 0.
                case A_TO_B:
                    // create link
                    network.getLinks().add(new Link(nodeA,nodeB,constraint.getTemporalOrder()==null?0:constraint.getTemporalOrder()));
                    // required constraint
                    requiredCs.add(constraint);
                    break; 
                case NOT_A_TO_B_OR_B_TO_A:
                    // forbidden constraint
                    forbiddenCs.add(constraint);
                    break;
                case A_TO_B_IF_EXISTS:
                    throw new IllegalStateException();
                case A_TO_B_IF_CHOICE:
                    throw new IllegalStateException();
                case A_TO_B_OR_B_TO_A:
                    throw new IllegalStateException();
                default:
                    throw new UnsupportedOperationException();
            }
        }

        // Run initial independence tests

        IndependenceIndex independence = null;
        // The PC search, with maximum conditional set to 0, records its results into independence
        // through the closure; isAddable later drops add moves whose variable pairs are no longer
        // candidates. When the option is off, independence stays null and every pair may be
        // proposed.
        if (options.getTestIndependence()){
            reportProgress(options,"Running initial tests");

            NetworkLearningContext context=new NetworkLearningContext(network);

            PCStructuralLearningOptions ciOptions=new PCStructuralLearningOptions();
            ciOptions.setCancellation(options.getCancellation());
            ciOptions.setMaximumConditional(0);

            independence=new IndependenceIndex(network);

            PCStructuralLearningSearch.learn(network,evidenceFactory.create(network),variables,
                    new SearchStructuralLearningClosure2(ciOptions,independence),context,options.getLinkConstraints(),ciOptions,null,0,0);
        }


        // Build inference model if required (if any missing values)
        List<Variable> latentVariables = new ArrayList<Variable>();
        // Fills latentVariables as a side effect; the returned flag says whether reading the data
        // requires inferred values.
        boolean inferenceRequired = Combinations.requiresInference(network, variables, evidenceFactory, latentVariables, false, true, true);
        
        // Each latent variable must have at least one link (via link constraints) to a non-latent variable.
        checkLatentVariables(latentVariables,options);

        // The inference network is trained from the unwrapped factory. The factory is then
        // replaced for all later scoring, so every reader fills missing values from that network.
        // The order of the variables array fixes the query distribution order inside each
        // InferringEvidenceReader.
        if (inferenceRequired) {
            reportProgress(options,"Building inference model");
            // The inference network is built from a copy of the original.

            Network inferenceNetwork = buildInferenceNetwork(network,nodes, evidenceFactory,options);


            // Now override evidence reader
            evidenceFactory=new InferringEvidenceReaderCommandFactory(evidenceFactory,variables.toArray(new Variable[variables.size()]),inferenceNetwork,options.getInferenceFactory());
        }
        
        // Run initial scores
        reportProgress(options,"Creating initial search/score cache");
        // Initial scores already include the required links added above, so the starting total
        // reflects the forced structure.
        Map<Node,DoublePair> nodeScores = scoreNodes(network,nodes, evidenceFactory, options);

        // The total score is the sum of per-node scores, which lets a move be rescored from only
        // the families it changes. All nodes are scored on the same rows, so their weighted case
        // counts must agree to within 0.0001, or the search throws.
        double thisScore = 0;
        Double weightedCount = null;
        for (Map.Entry<Node,DoublePair> pair : nodeScores.entrySet()) {
            thisScore+=pair.getValue().getFirst();
            if (weightedCount!=null){
                if (Math.abs(weightedCount-pair.getValue().getSecond())>0.0001) {
                    throw new IllegalStateException("Weighted case counts do not match");
                }
            }
            else {
                weightedCount=pair.getValue().getSecond();
            }
        }
        
        // A null maximum means no iteration limit; the loop then ends only when no move improves
        // the score, or on stop or cancel. Cancel throws CancellationException, while stop breaks
        // and keeps the links applied so far.
        for (int iterations=0; options.getMaximumIterations()==null || iterations < options.getMaximumIterations();iterations++){
            if (options.getCancellation()!=null && options.getCancellation().getCancel()) { throw new CancellationException(); }
            if(options.getStopping().getStop()) { break; }

            // Moves are rebuilt every iteration from the current links, so the chosen move must be
            // applied below before the next pass.
            List<LinkMove> moves = buildMoves(nodes,independence,requiredCs, forbiddenCs);
            
            reportProgress(options,String.format("Scoring %s moves.  Moves made %d.  Link count %s.", moves.size(),iterations,network.getLinks().size()));
            
            ScoredMove bestMove = findBestMove(network,moves, evidenceFactory,options,nodeScores,thisScore);

            
            // No candidate raised the total by more than the tolerance, so the search stops with
            // the current links.
            if ( bestMove==null )
            {
                break;
            }

            // new network at least as good as the old network
            thisScore = bestMove.getScore();

            // Update cached scores
            for (int i=0; i<bestMove.getNodeContexts().size();i++){
                // Only the one or two families the move touched get new cached scores;
                // getNodeContexts and getCounts are parallel lists.
                NodeContexts nodeContexts = bestMove.getNodeContexts().get(i);
                DoublePair nodeScore = bestMove.getCounts().get(i);

                nodeScores.put( nodeContexts.getNode(),nodeScore);
            }

            Link matchLink = bestMove.getMove().getLink();
            MoveType matchMoveType = bestMove.getMove().getType();

            // Now perform the best move on the network
            switch (matchMoveType) {
                // ADD inserts the same Link object built in buildMoves. REMOVE and REVERSE act on
                // the existing link, and REVERSE replaces it with a new To->From link made with
                // the two-argument constructor.
                case ADD:
                    network.getLinks().add(matchLink);
                    break;
                case REMOVE:
                    network.getLinks().remove(matchLink);
                    break;
                case REVERSE:
                    network.getLinks().remove(matchLink);
                    network.getLinks().add(new Link(matchLink.getTo(), matchLink.getFrom()));
                    break;
                default:
                    throw new IllegalStateException();
            }
        }

    }

    /**
     * Each latent variable must sit in a node tied by an A_TO_B constraint, in either direction,
     * to a node with at least one non-latent variable. The first latent variable without such a
     * tie throws UnsupportedOperationException. Latent status is tracked by variable name.
     */
    private static void checkLatentVariables(List<Variable> latentVariables,SearchStructuralLearningOptions options) {
        if (latentVariables.size()==0) {
            return;
        }
        HashSet<String> latentNames=new HashSet<String>();
        for (Variable latentVariable : latentVariables){
            latentNames.add(latentVariable.getName());
        }
        for (Variable latentVariable : latentVariables) {
            checkLatentVariable(latentVariable,options,latentNames);
        }
    }

    /**
     * Returns true as soon as one of the node's variables has a name outside the latent set; a
     * node whose variables are all latent returns false.
     */
    private static boolean hasObservedVariable(Node node, HashSet<String> latentNames){
        for (Variable variable : node.getVariables()) {
            if (!latentNames.contains(variable.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans A_TO_B constraints only. A constraint qualifies when its A end has the latent
     * variable's node name and its B end holds an observed variable, or the same with A and B
     * swapped. A null name on a constraint end matches only a null node name, so equals is never
     * called on null. For latent L in node H and observed Y in node X, either H->X or X->H
     * returns, while only forbidden constraints lead to the throw.
     */
    private static void checkLatentVariable(Variable latentVariable, SearchStructuralLearningOptions options, HashSet<String> latentNames){
        for (LinkConstraint cons : options.getLinkConstraints()) {
            if (cons.getMethod()==LinkConstraintMethod.A_TO_B){
                if (cons.getA().getName()==null){
                    if (latentVariable.getNode().getName()==null && hasObservedVariable(cons.getB(),latentNames)){
                        return;
                    }
                } else if (cons.getA().getName().equals(latentVariable.getNode().getName()) && hasObservedVariable(cons.getB(),latentNames)){
                    return;
                }
                if (cons.getB().getName()==null) {
                    if (latentVariable.getNode().getName()==null && hasObservedVariable(cons.getA(),latentNames)){
                        return;
                    }
                } else if (cons.getB().getName().equals(latentVariable.getNode().getName()) && hasObservedVariable(cons.getA(),latentNames)) {
                    return;
                }
            }
        }
        throw new UnsupportedOperationException(new StringBuilder("Latent variable [").append(latentVariable.getName()).append("] has no links (via link constraints) to non-latent variables, which is not supported").toString());
    }

    /**
     * Does nothing when no progress listener is set; otherwise wraps the message in a progress
     * info object.
     */
    private static void reportProgress(SearchStructuralLearningOptions options, String message){
        if (options.getProgress()==null){
            return;
        }
        SearchStructuralLearningProgressInfo info= new SearchStructuralLearningProgressInfo(message);
        options.getProgress().update(info);
    }

    /**
     * Scores every candidate move in one cross-validation run and returns the move giving the
     * highest total score, or null if none improves it. Each move's changed families come from
     * buildContexts: the To node for ADD and REMOVE, and both nodes for REVERSE. All families are
     * flattened into fs.families for scoring, while fs.familyGroups keeps, per move index, the
     * families that belong to that move.
     */
    private static ScoredMove findBestMove(Network _network, List<LinkMove> moves, final EvidenceReaderCommandFactory evidenceFactory, final SearchStructuralLearningOptions options, final Map<Node,DoublePair> nodeScores, double thisScore){
        FamilySet fs=new FamilySet();
        fs.families = new ArrayList<NodeContexts>();
        List<List<NodeContexts>> familyGroups = new ArrayList<List<NodeContexts>>(moves.size());
        fs.familyGroups = familyGroups;

        for (int i =0; i<moves.size();i++){
            LinkMove move=moves.get(i);

            // all nodes for this move

            List<NodeContexts> thisFamily = new ArrayList<NodeContexts>();

            familyGroups.add(thisFamily);

            switch (move.getType() )
            {
                case ADD:
                case REMOVE:
                    thisFamily.add(buildContexts(move.getLink().getTo(), move));
                    break;
                case REVERSE:
                    thisFamily.add(buildContexts(move.getLink().getFrom(), move));
                    thisFamily.add(buildContexts(move.getLink().getTo(), move));
                    break;
                default:
                    throw new IllegalStateException();
            }
            // Add the contexts
            fs.families.addAll(thisFamily);
        }


        // Compute the best score only from changed nodes

        DoublePair[] countsArray =scoreContexts(_network, fs.families, evidenceFactory,options);

        // countsArray is in fs.families order, so each family's score is stored under the same
        // NodeContexts object that was scored.
        Map<NodeContexts,DoublePair> countsMap=new HashMap<NodeContexts,DoublePair>();
        for (int i=0;i<fs.families.size();i++){
            countsMap.put(fs.families.get(i),countsArray[i]);
        }

        // find the best scoring combination to update

        ScoredMove bestMove = null;

        // The new total swaps old for new scores of the changed families only. With a total of
        // -1000, ADD A->C with cached C score -300 and new C family score -280 gives -980. REVERSE
        // swaps both families.
        for (int i=0; i<moves.size();i++){
            LinkMove move=moves.get(i);
            double newScore = thisScore;
            // only the changed families contribute to the difference in score

            List<NodeContexts> thisFamily = fs.familyGroups.get(i);
            double newFamilyScore=0;
            double oldFamilyScore=0;

            for (NodeContexts nodeContexts : thisFamily) {
                DoublePair counts = countsMap.get(nodeContexts);
                double oldScore = nodeScores.get(nodeContexts.getNode()).getFirst();
                newScore -= oldScore;
                newScore += counts.getFirst();
                newFamilyScore+=counts.getFirst();
                oldFamilyScore+=oldScore;
            }

            // A move wins only if it raises the total, the compareScores result for its families
            // exceeds the tolerance, and it strictly beats the best so far; on a tie the earlier
            // move in the list is kept.
            boolean matched = false;
            boolean scoreAtLeast = newScore > thisScore;
            double equiv;
            if ( scoreAtLeast ) {
                equiv = Combinations.compareScores( newFamilyScore,oldFamilyScore,false,true);
                if (equiv > options.getToleranceOrDefault()) {
                    if (bestMove == null) {
                        matched = true;
                    } else if (newScore > bestMove.getScore()) {
                        matched = true;
                    }
                }
            }

            if ( matched )
            {
                List<DoublePair> newNodeScores = new ArrayList<DoublePair>();
                for (NodeContexts nodeContexts : thisFamily) {
                    newNodeScores.add(countsMap.get(nodeContexts));
                }
                // The new family scores travel with the move so search can update its cache
                // without rescoring.
                bestMove = new ScoredMove(move, newScore, thisFamily, newNodeScores);
            }
        }

        return bestMove;
    }
    
    /**
     * Builds and trains a separate network used only to fill missing values. It holds copies of
     * the learned nodes, links for A_TO_B constraints between them, and one extra ten-state
     * cluster node that is a parent of every copied node. Parameters are learned from data read
     * for the original network, with variables mapped by name into the new one.
     */
    private static Network buildInferenceNetwork(Network network,List<Node> nodes,EvidenceReaderCommandFactory readerFactory,SearchStructuralLearningOptions options) {
        // The copy is emptied of nodes, and the check requires that this leaves it with no
        // variables and no links.
        Network inferenceNetwork=network.copy();
        inferenceNetwork.getNodes().clear();
        if ( !(inferenceNetwork.getVariables().size()==0 && inferenceNetwork.getLinks().size()==0) )
        {
            throw new IllegalStateException();
        }

        Map<Variable,Variable> variableMapping=new HashMap<Variable, Variable>();

        Map<Node,Node> nodeMapping=new HashMap<Node, Node>();
        // Original and copied variables are paired by index within each node, so the mapping
        // depends on Node.copy keeping the variable order.
        for (Node originalNode : nodes) {
            Node clonedNode = originalNode.copy();
            inferenceNetwork.getNodes().add(clonedNode);
            nodeMapping.put(originalNode,clonedNode);
            for (int vi=0;vi<originalNode.getVariables().size();vi++){
                variableMapping.put(originalNode.getVariables().get(vi),clonedNode.getVariables().get(vi));
            }
        }

        // Add links as per constraints
        // Assumes constraints already applied

        for (LinkConstraint cons : options.getLinkConstraints()) {

            // Always check supported
            checkSupportedConstraint(cons);
            // Constraints name nodes of the learning network; a constraint with an end outside the
            // learned list has no copy and is skipped.
            Node originalA = network.getNodes().get(cons.getA().getName(), true);
            Node originalB = network.getNodes().get(cons.getB().getName(), true);
            if (!nodeMapping.containsKey(originalA) || !nodeMapping.containsKey(originalB))
            {
                // One of these nodes has not been considered, so ignore.
                continue;
            }
            Node nodeA = nodeMapping.get(originalA);
            Node nodeB = nodeMapping.get(originalB);

            // Only required links are mirrored; forbidden pairs add nothing here.
            switch (cons.getMethod()) {
                case A_TO_B:
                    // create link
                    inferenceNetwork.getLinks().add(new Link(nodeA,nodeB));
                    break;
                case NOT_A_TO_B_OR_B_TO_A:
                    break;
                case A_TO_B_IF_EXISTS:
                    throw new IllegalStateException();
                case A_TO_B_IF_CHOICE:
                    throw new IllegalStateException();
                case A_TO_B_OR_B_TO_A:
                    throw new IllegalStateException();
                default:
                    throw new UnsupportedOperationException();
            }
        }

        // Add a single extra node for the cluster.
        Variable clusterVariable=new Variable("ae4d1d3b-731c-4220-a258-c3473772c6b4",10);
        // Every copied node, including ones already linked by constraints, gets the cluster node
        // as a parent, so inference for a missing value can draw on the cluster state and the
        // other observed variables.
        Node clusterNode=new Node(clusterVariable);
        inferenceNetwork.getNodes().add(clusterNode);
        for (Node node : inferenceNetwork.getNodes()) {
            if (node==clusterNode){
                continue;
            }
            inferenceNetwork.getLinks().add(new Link(clusterNode,node));
        }
        // The variable's states are replaced by Cluster1 through Cluster10 after the links are in
        // place.
        clusterVariable.getStates().clear();
        for (int i=0;i<10;i++){
            clusterVariable.getStates().add(new State(new StringBuilder("Cluster").append((i+1)).toString()));
        }
        // Rows are read for the original network and passed through a mapping command that maps
        // each original variable to the inference network variable of the same name.
        EvidenceReaderCommand parameterLearningEvidenceReaderCommand=readerFactory.create(network);
        Map<Variable,Variable> variableMap=new HashMap<Variable,Variable>();
        List<Variable> mappedVariables=new ArrayList<Variable>();
        for (Map.Entry<Variable,Variable> entry : variableMapping.entrySet()) {
            Variable original=entry.getKey();
            mappedVariables.add(original);
            variableMap.put(original,inferenceNetwork.getVariables().get(original.getName(),true));
        }
        MappingEvidenceReaderCommand mappingCommand=new MappingEvidenceReaderCommand(parameterLearningEvidenceReaderCommand,network,mappedVariables,variableMap,null);
        // Learning uses automatic initialization, seed 0, concurrency 1 and at most 10 iterations.
        ParameterLearning pl=new ParameterLearning(inferenceNetwork,options.getInferenceFactory());
        ParameterLearningOptions pfo;
        pfo=new ParameterLearningOptions();
        pfo.getInitialization().setMethod(InitializationMethod.AUTO);
        pfo.setSeed(0);
        pfo.setMaximumConcurrency(1);
        pfo.setMaximumIterations(10);
        pl.learn(mappingCommand,pfo);
        return inferenceNetwork;
    }


    // A node with continuous variables may only link to a node whose variables are all continuous
    private static boolean isAllowedLink(Link link)
    {
        // A From node with one continuous variable and a To node with one continuous and one
        // discrete variable gives 1 of 2 continuous, so the link is refused; a From node with no
        // continuous variables may link to any node.
        int countOfContinuousFrom = countContinuous(link.getFrom());
        if ( countOfContinuousFrom==0 ) return true;
        int countOfContinuousTo = countContinuous(link.getTo());
        return countOfContinuousTo==link.getTo().getVariables().size();
    }

    /**
     * Counts the node's variables whose value type is CONTINUOUS.
     */
    private static int countContinuous(Node node){
        int count=0;
        for (int i=0;i<node.getVariables().size();i++){
            if (node.getVariables().get(i).getValueType()==VariableValueType.CONTINUOUS) count++;
        }
        return count;
    }

    /**
     * A link may be reversed when the reversed direction passes the continuous-type rule and
     * Dag.isDag reports the graph with this link removed and the reversed one added as acyclic.
     */
    private static boolean canReverse( Link link )
    {
        Link reversed = new Link( link.getTo(), link.getFrom() );
        if ( !isAllowedLink( reversed ) )
        {
            return false;
        }
        return Dag.isDag( link.getNetwork(), Collections.singletonList(link), Collections.singletonList(reversed) );
    }

    /**
     * Decides whether a proposed link may be offered as an ADD move: it must pass the independence
     * filter if one exists, not be forbidden, obey the continuous-type rule, not exist in either
     * direction, and keep the graph acyclic.
     */
    private static boolean isAddable( Network network, Link link, IndependenceIndex independence, LinkConstraintSet forbidden )
    {
        // With independence results, only add a link if some pair of its variables is still a candidate

        if ( independence != null )
        {
            // A single candidate pair between the two nodes' variables is enough to keep the link.
            boolean contained = false;
            Node a = link.getFrom( );
            Node b = link.getTo( );

            for ( Variable variableA : a.getVariables() ) {
                for ( Variable variableB : b.getVariables() ) {
                    if ( independence.isCandidate( variableA, null, variableB, null ) )
                    {
                        contained = true;
                        break;
                    }
                }
                if ( contained )
                {
                    break;
                }
            }
            if ( !contained )
            {
                return false;
            }
        }

        // Only NOT_A_TO_B_OR_B_TO_A constraints are ever stored in the forbidden set, so any other
        // method here is an inconsistent state and throws.
        LinkConstraint constraint = forbidden.find( link.getFrom( ), null, link.getTo( ), null );
        if ( constraint != null )
        {
            if ( constraint.getMethod( ) != LinkConstraintMethod.NOT_A_TO_B_OR_B_TO_A )
            {
                throw new IllegalStateException( );
            }
            return false;
        }
        if ( !isAllowedLink( link ) )
        {
            return false;
        }

        // Scanning the From node's links catches both an identical link and its reverse, so either
        // one is refused before the DAG check runs.
        for ( Link existing : link.getFrom( ).getLinks( ) )
        {
            if ( existing.getFrom( ) == link.getFrom( ) &&
                    existing.getTo( ) == link.getTo( ) )
            {
                // already exists
                return false;
            }
            if ( existing.getTo( ) == link.getFrom( ) &&
                    existing.getFrom( ) == link.getTo( ) )
            {
                // reverse link already exists
                return false;
            }
        }
        // The network with the proposed link added must stay acyclic.
        return Dag.isDag( network, null, Collections.singletonList( link ) );
    }


    /**
     * Lists every legal move for the current graph: REMOVE and, when allowed, REVERSE for each
     * existing link between learned nodes that is not required, and ADD for each ordered pair of
     * distinct nodes passing isAddable. With n nodes there are at most n(n-1) ADD candidates, for
     * example 12 for four nodes.
     */
    private static List<LinkMove> buildMoves(List<Node> nodes, IndependenceIndex independence,LinkConstraintSet required, LinkConstraintSet forbidden) {
        List<LinkMove> moves = new ArrayList<LinkMove>();
        Network network = nodes.get(0).getNetwork();

        // Find links that match nodes
        HashSet<Node> nodeSet=new HashSet<Node>(nodes);
        List<Link> originalLinks = new ArrayList<Link>();
        for (Link link : network.getLinks()) {
            if (nodeSet.contains(link.getFrom()) && nodeSet.contains(link.getTo())) {
                originalLinks.add(link);
            }
        }

        for (Link originalLink : originalLinks) {
            LinkConstraint constraint = required.find( originalLink.getFrom( ), null, originalLink.getTo( ), null );
            if ( constraint != null )
            {
                // requiredCs holds only A_TO_B constraints, so another method here means the sets
                // are inconsistent.
                if ( constraint.getMethod( ) != LinkConstraintMethod.A_TO_B )
                {
                    throw new IllegalStateException( );
                }
                // required links are never removed or reversed
                continue;
            }
            moves.add(new LinkMove(originalLink, MoveType.REMOVE));

            if (canReverse(originalLink)) {
                moves.add(new LinkMove(originalLink, MoveType.REVERSE));
            }
        }
        for (int i = 0; i < nodes.size(); i++) {
            for (int j = 0; j < nodes.size(); j++) {
                if (i == j) continue;
                Link proposedLink = new Link(nodes.get(i), nodes.get(j));
                if (isAddable(network, proposedLink, independence, forbidden)) {
                    moves.add(new LinkMove(proposedLink, MoveType.ADD));
                }
            }
        }
        return moves;
    }

    /**
     * Wraps a source reader so that, for each row, missing values of the listed variables are
     * filled by inference on the trained inference network before the row is returned.
     */
    static final class InferringEvidenceReader implements EvidenceReader {
        private EvidenceReader source;
        /**
         * Variables as the source reader sees them; networkVariables holds, at the same index, the
         * inference-network variable of the same name.
         */
        private Variable[] variables;
        private Variable[] networkVariables;
        private Inference inference;
        private QueryOptions queryOptions;
        private QueryOutput queryOutput;

        /**
         * Creates one inference engine per reader and registers one query distribution per
         * variable in variables order, so query distribution i belongs to variables[i]. Continuous
         * variables get a CLGaussian and all others a Table.
         */
        public InferringEvidenceReader(EvidenceReader source, Variable[] variables, Network network, InferenceFactory inferenceFactory){
            this.source=source;
            this.variables=variables;
            this.inference=inferenceFactory.createInferenceEngine(network);
            this.queryOptions=inferenceFactory.createQueryOptions();
            this.queryOutput=inferenceFactory.createQueryOutput();

            // build query dists

            this.networkVariables=new Variable[variables.length]; // mapping
            for (int i=0;i<variables.length;i++){
                Variable variable=variables[i];
                Variable mapped=network.getVariables().get(variable.getName(),true);
                this.networkVariables[i]=mapped;
                Distribution table=null;
                if (mapped.getValueType()==VariableValueType.CONTINUOUS){
                    table= new CLGaussian(mapped);
                }else{
                    table= new Table(mapped);
                }
                inference.getQueryDistributions().add(table);
            }
        }
        @Override
        public void close() {
            this.source.close();
        }
        @Override
        public final boolean read(Evidence evidence, ReadOptions readOptions) {
            boolean result=this.source.read(evidence,readOptions);
            if (!result){
                return result;
            }
            // any missing.
            boolean anyMissing=false;
            for (int i=0;i<this.variables.length;i++){
                Variable variable=this.variables[i];
                Double value=evidence.get(variable);
                Variable mapped=this.networkVariables[i];
                this.inference.getEvidence().set(mapped,value);
                if (value==null){
                    anyMissing=true;
                    this.inference.getQueryDistributions().get(i).setIsEnabled(true);
                }else{
                    this.inference.getQueryDistributions().get(i).setIsEnabled(false);
                }
            }
            if (anyMissing){
                try {
                    this.inference.query(this.queryOptions, this.queryOutput);
                } catch (InconsistentEvidenceException e) {
                    throw new RuntimeException(e);
                }
                for (int i=0;i<this.networkVariables.length;i++){
                    Variable variable=this.networkVariables[i];
                    Variable origin=this.variables[i];
                    QueryDistribution queryDistribution=this.inference.getQueryDistributions().get(i);
                    if (queryDistribution.getIsEnabled()){
                        Distribution distribution=queryDistribution.getDistribution();
                        if (variable.getValueType()==VariableValueType.CONTINUOUS){
                            CLGaussian gaussian=(CLGaussian) distribution;
                            evidence.set(origin,gaussian.getMean(variable));
                        }else{
                            evidence.setState(origin,distribution.getTable().getMaxValue().getIndex());
                        }
                    }
                }
            }
            return result;
        }
    }
    /**
     * Each executeReader call wraps a new source reader in a new InferringEvidenceReader, so every
     * reader has its own inference engine.
     */
    static final class InferringEvidenceReaderCommand implements EvidenceReaderCommand {
        private EvidenceReaderCommand source;
        private Network network;
        private Variable[] variables;
        private InferenceFactory inferenceFactory;
        public InferringEvidenceReaderCommand(EvidenceReaderCommand source,Variable[] variables,Network network, InferenceFactory inferenceFactory){
            this.source=source;
            this.variables=variables;
            this.network=network;
            this.inferenceFactory=inferenceFactory;
        }
        @Override
        public EvidenceReader executeReader(){
            EvidenceReader er=source.executeReader();
            return new InferringEvidenceReader(er,this.variables,this.network,inferenceFactory);
        }
    }
    /**
     * Delegates reader creation to the source factory for whatever network is passed in, but
     * always infers on the stored inference network and variables, so the training and test
     * readers of every fold fill missing values the same way.
     */
    static final class InferringEvidenceReaderCommandFactory implements EvidenceReaderCommandFactory {
        private EvidenceReaderCommandFactory source;
        private Network network;
        private Variable[] variables;
        private InferenceFactory inferenceFactory;
        public InferringEvidenceReaderCommandFactory(EvidenceReaderCommandFactory source,Variable[] variables,Network network, InferenceFactory inferenceFactory){
            this.source=source;
            this.variables=variables;
            this.network=network;
            this.inferenceFactory=inferenceFactory;
        }
        @Override
        public final EvidenceReaderCommand create(Network network){
            EvidenceReaderCommand erc=source.create(network);
            return new InferringEvidenceReaderCommand(erc,this.variables,this.network,inferenceFactory);
        }
        @Override
        public EvidenceReaderCommand createPartitioned(Network network, DataPartitioning dataPartitioning, int partitionCount){
            EvidenceReaderCommand erc=source.createPartitioned(network,dataPartitioning,partitionCount);
            return new InferringEvidenceReaderCommand(erc,this.variables,this.network,inferenceFactory);
        }
    }
    /**
     * Sums the per-context score and weighted case count at each index across fold results; it
     * needs at least one result, and all results must have the same length.
     */
    static final class CombinedScore implements CrossValidationScore {
        private DoublePair[] scores;
        public CombinedScore(ScoreTestResult[] scoreTestResults){
            this.scores=new DoublePair[scoreTestResults[0].getCounts().length];
            for (int i=0;i<scores.length;i++){
                double total1=0;
                double total2=0;
                for (int j=0;j<scoreTestResults.length;j++){
                    ScoreTestResult scoreTestResult=scoreTestResults[j];
                    total1+=scoreTestResult.getCounts()[i].getFirst();
                    total2+=scoreTestResult.getCounts()[i].getSecond();
                }
                scores[i]=new DoublePair(total1,total2);
            }
        }
        public DoublePair[] getScores(){
            return this.scores;
        }
        /**
         * Gives no single overall value; scoreContexts reads the per-context pairs from getScores
         * instead.
         */
        @Override
        public double getScore(){
            return Double.NaN;
        }
    }
    /**
     * Holds one fold's per-context pairs, with total as the sum of their scores.
     */
    static final class ScoreTestResult implements CrossValidationTestResult{
        private DoublePair[] counts;
        private double total=0;
        public ScoreTestResult(DoublePair[] counts){
            this.counts=counts;
            for (DoublePair pair : counts) {
                total+=pair.getFirst();
            }
        }
        public DoublePair[] getCounts(){
            return this.counts;
        }
        @Override
        public Object getValue(){
            return this.counts;
        }
        /**
         * Takes the count from the first context; search requires all families to report matching
         * counts.
         */
        @Override
        public double getWeightedCaseCount(){
            return this.counts[0].getSecond();
        }
        @Override
        public Double numericValue(){
            return this.total;
        }
    }
    /**
     * Carries the network and the ParameterLearner trained on one fold's training partition from
     * learn to test in scoreContexts.
     */
    static final class SearchNetwork implements CrossValidationNetwork {
        private Network network;
        private ParameterLearner model;
        public SearchNetwork(Network network,ParameterLearner model){
            this.network=network;
            this.model=model;
        }
        public ParameterLearner getModel(){
            return model;
        }
        @Override
        public Network getNetwork(){
            return this.network;
        }
    }
}
