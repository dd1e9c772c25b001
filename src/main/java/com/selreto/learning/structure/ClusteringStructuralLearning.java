/*
 * Learns a latent cluster variable over a set of nodes. The factory overload of learn validates
 * the nodes and options, turns each A-to-B link constraint into a real link, then calls
 * learnClusters, which asks LatentLearner to add a cluster variable to the network after trying
 * candidate cluster counts. After learning, every link in the network is returned, including the
 * constraint links and not only the new ones. Cancellation is checked after each stage and raises
 * CancellationException. The overload that takes a single reader command always throws.
 */
package com.selreto.learning.structure;

import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NoisyType;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.data.EvidenceReaderCommandFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * Clustering structural learning algorithm.
 *
 * <p>
 * For usage details see {@link com.selreto.learning.structure.StructuralLearning}.
 * </p>
 */
public final class ClusteringStructuralLearning implements StructuralLearning {
    /**
     * See {@link com.selreto.learning.structure.StructuralLearning#learn} for overridden documentation.
     */
    @Override
    public StructuralLearningOutput learn(EvidenceReaderCommand evidenceReaderCommand,List<Node> nodes,StructuralLearningOptions options){
        // This overload has no factory to create readers from, so callers must use the overload
        // that takes an EvidenceReaderCommandFactory.
        throw new UnsupportedOperationException("Please use another overload of method Learn");
    }

    /**
     * See {@link com.selreto.learning.structure.StructuralLearning#learn} for overridden documentation, together
     * with details about the clustering specific arguments below.
     *
     * @param evidenceReaderCommandFactory Command factory used to create the readers used to read the learning data.
     * @param nodes The list of cluster nodes to learn.
     * @param options Learning options.
     */
    public StructuralLearningOutput learn(EvidenceReaderCommandFactory evidenceReaderCommandFactory,List<Node> nodes,StructuralLearningOptions options) {
        if(evidenceReaderCommandFactory ==null){
            throw new NullPointerException("evidenceReaderCommandFactory");
        }
        if(nodes==null){
            throw new NullPointerException("nodes");
        }
        if(options==null){
            throw new NullPointerException("options");
        }

        ClusteringStructuralLearningOptions learningOptions=options instanceof ClusteringStructuralLearningOptions ? (ClusteringStructuralLearningOptions)options : null;
        if(learningOptions==null){
            throw new IllegalArgumentException("options: "+String.format("options must be of type [%s].",ClusteringStructuralLearningOptions.class.getName()));
        }


        // Each node must belong to a network, must not be a function node, must be contemporal and
        // must have no noisy distribution; the first node that breaks a rule stops the call.
        for(Node node : nodes){
            if(node.getNetwork()==null){
                throw new IllegalStateException("All nodes must belong to a network");
            }
            if(Combinations.isFunctionNode(node, false)){
                throw new IllegalStateException("Function nodes cannot be included in the list of nodes to be learned.");
            }
            if(node.getTemporalType()!=TemporalType.CONTEMPORAL){
                throw new UnsupportedOperationException("This algorithm does not currently support temporal nodes");
            }
            if(node.getDistributionOptions().getNoisyType() != NoisyType.NONE){
                throw new UnsupportedOperationException("This algorithm does not currently support noisy nodes");
            }

        }

        // An empty list passes the loop above untouched, so this check is what keeps nodes.get(0)
        // below from failing.
        if(nodes.size()==0){
            throw new IllegalStateException("Zero nodes detected");
        }

        Network network=nodes.get(0).getNetwork();

        // The constraints are validated against the set of nodes to learn before any link is added
        // to the network.
        Combinations.validateLinkConstraints(network, new HashSet<Node>(nodes), learningOptions.getLinkConstraints(),false);

        // Nodes must start with no links at all; a link the caller wants kept has to be given as
        // an A-to-B constraint, which the next loop then adds.
        for(Node node : nodes){
            if(node.getLinks().size() > 0){
                throw new UnsupportedOperationException("Nodes passed to the learning algorithm must have zero links.  To enforce links, use link constraints.");
            }
        }

        for(LinkConstraint linkConstraint : learningOptions.getLinkConstraints()){
            if(linkConstraint.getMethod() != LinkConstraintMethod.A_TO_B){
                throw new UnsupportedOperationException("This algorithm only supports links constraints of type AToB");
            }
            // A constraint without a temporal order becomes a link of order 0, for example A to B
            // with a null order becomes the link A to B with order 0.
            network.getLinks().add(new Link(linkConstraint.getA(), linkConstraint.getB(), linkConstraint.getTemporalOrder()!=null ? linkConstraint.getTemporalOrder() : 0));
        }


        learnClusters(network, nodes, evidenceReaderCommandFactory, learningOptions);

        // Checks again after the clustering stage, so a cancellation requested during
        // learnClusters stops the call before any output is built.
        checkCancellation(options);


        // Now generate links

        ClusteringLinkOutput[] links=new ClusteringLinkOutput[network.getLinks().size()];
        // This takes a snapshot of every link in the network at this point, covering the
        // constraint links and whatever links the latent variable step added.
        for(int i=0; i < network.getLinks().size(); ++i){
            links[i]=new ClusteringLinkOutput(network.getLinks().get(i));
        }

        return new ClusteringStructuralLearningOutput(Arrays.asList(links));
    }

    /**
     * Gathers every variable of the evidence nodes into one flat list for
     * Combinations.requiresInference. It then has LatentLearner add a cluster variable to the
     * network, using the candidate cluster counts, run count, inference factory, partitions and
     * iteration limit from the options.
     */
    private static void learnClusters(final Network network,List<Node> evidenceNodes,EvidenceReaderCommandFactory evidenceReaderCommandFactory,ClusteringStructuralLearningOptions options){

        List<Variable> evidenceVariables = new ArrayList<Variable>();
        for(Node node : evidenceNodes){
            for(Variable v : node.getVariables()){
                evidenceVariables.add(v);
            }
        }

        Combinations.requiresInference(network, evidenceVariables, evidenceReaderCommandFactory, new ArrayList<>(), true, true, true);


        List<Node> evidences =new ArrayList<Node>();
        for(Node node : evidenceNodes){
            evidences.add(node);
        }
        new HashSet<Node>(evidences);

        checkCancellation(options);


        // The adapter wraps the caller's progress object, starts with the cluster-count message,
        // and uses createProgressInfo so every report reaches the caller as a
        // ClusteringStructuralLearningProgressInfo.
        StructuralLearningProgress progress=options.getProgress();

        ResultFunction<String, StructuralLearningProgressInfo> createProgressInfo = new ResultFunction<String, StructuralLearningProgressInfo>() {
            @Override
            public StructuralLearningProgressInfo apply(String message) {
                return new ClusteringStructuralLearningProgressInfo(message);
            }
        };

        StructuralProgressAdapter progressAdapter=new StructuralProgressAdapter(progress, "Determining optimal cluster count", createProgressInfo);

        // A null run count falls back to 1 run per candidate cluster count in the call below.
        Integer runsPerConfiguration=options.getRunsPerConfiguration();

        // The candidate counts are built from the maximum cluster count, which may be null, and
        // from whether a single cluster is also tested.
        Variable clusterVariable=LatentLearner.addLatentVariable(network,evidences,LatentLearner.candidateClusterCounts(options.getMaximumClusterCount(), options.getTestSingleCluster()),runsPerConfiguration!=null ? runsPerConfiguration.intValue() :1,evidenceReaderCommandFactory,options.getInferenceFactory(), options.getCancellation(),progressAdapter,true,options.getClusterVariableName(),true,options.getPartitions(),options.getMaximumIterations(),true);

        // A cluster variable with a single state is removed again
        if(clusterVariable.getStates().size()==1){
            network.getNodes().remove(clusterVariable.getNode());
        }

        checkCancellation(options);

    }

    /**
     * A null cancellation object is treated as no cancellation requested.
     */
    private static void checkCancellation(StructuralLearningOptions options){
        if(options.getCancellation()!=null){
            if(options.getCancellation().getCancel()){
                throw new CancellationException();
            }
        }
    }

}
