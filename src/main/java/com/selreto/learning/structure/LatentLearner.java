/*
 * Adds a discrete latent variable as the parent of a set of nodes and picks its number of states
 * by cross validation. addLatentVariable walks ascending candidate counts, like those
 * candidateClusterCounts builds, and scores each through scoreClusterCount. That method runs
 * ClusterCount.detect with learnLatentDistributions as its learning step and can also learn the
 * latent marginal on a network copy. isBetterClusterCount decides whether a larger count beats a
 * smaller one, the walk stops at the first that does not, and searchClusterCounts can then bisect
 * towards a neighbour. The chosen states are written to the variable and every distribution is
 * relearned through learnParameters; each LatentLearner instance just pairs one candidate's score
 * with its marginal.
 */
package com.selreto.learning.structure;

import com.selreto.Cancellation;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.State;
import com.selreto.Variable;
import com.selreto.analysis.ClusterCount;
import com.selreto.analysis.ClusterCountActions;
import com.selreto.analysis.ClusterCountOptions;
import com.selreto.analysis.ClusterCountOutput;
import com.selreto.analysis.ClusterScore;
import com.selreto.data.DataPartitioning;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.data.EvidenceReaderCommandFactory;
import com.selreto.inference.InferenceFactory;
import com.selreto.learning.parameters.DistributionSpecification;
import com.selreto.learning.parameters.InitializationMethod;
import com.selreto.learning.parameters.ParameterLearning;
import com.selreto.learning.parameters.ParameterLearningOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** 
 * Holds the cross validation score and the latent distribution for one candidate cluster count,
 * and adds latent variables whose number of states is chosen by cross validation.
 */
class LatentLearner
{
    /**
     * Cross validation score for one candidate; its getClusterCount is the number of states that
     * isBetterClusterCount and searchClusterCounts compare.
     */
    private ClusterScore score;
    /**
     * Marginal of the latent variable learned with that count, one value per state; left null when
     * scoreClusterCount ran with learnMarginal false, which makes isBetterClusterCount skip its
     * unused-state check.
     */
    private double[] distribution;

    /**
     * Adds a latent variable named from &quot;name&quot; with the &quot;nodes&quot; as children, choosing its number of states by cross validation.
     * @param network              the network to modify
     * @param nodes                the children of the latent variable
     * @param clusterCounts        the candidate numbers of states
     * @param  runs                the runs per configuration
     * @param factory              creates evidence reader commands
     * @param  inferenceFactory    the inference factory.
     * @param  cancellation        allows the operation to be cancelled.
     * @param  progress            receives progress.
     * @param  iterate  true to also search between neighbouring candidates
     * @param  name     the base name of the latent variable.
     * @param  nameIfUnused  use the base name if possible.
     * @param partitionCount the number of cross validation partitions, or null for 6
     * @param maxIterations the maximum number of iterations, or null for 10
     * @param addLinks not used
     * @return  a latent variable
     */
    public static Variable addLatentVariable(
        Network network,
        List<Node> nodes,
        List<Integer> clusterCounts,
        int runs,
        EvidenceReaderCommandFactory factory,
        InferenceFactory inferenceFactory,
        Cancellation cancellation,
        StructuralProgressAdapter progress,
        boolean iterate,
        String name,
        boolean nameIfUnused,
        Integer partitionCount,
        Integer maxIterations,
        boolean addLinks
    ) {

        // A null maxIterations becomes 10, so every scoring run is capped; the final relearn
        // further down passes null and keeps the learner's own maximum instead.
        if (maxIterations == null) {
            maxIterations = 10;
        }

        // first create the latent variable
        Variable latentVariable = new Variable(uniqueVariableName(network,name, nameIfUnused), 5);
        {
            // add the node
            network.getNodes().add(new Node(latentVariable));
            // add the links to the network (from the new latent variable to the existing nodes)
            for (Node x: nodes) {
                // Links only go out of the latent node, so it has no parents and its distribution
                // is a plain marginal; the 5 states it starts with are cleared once the best count
                // is known.
                network.getLinks().add(new Link(latentVariable.getNode(), x));
            }
        }

        // the next step is to iterate over the candidate number of states
        // and calculate the cross validation score for each
        List<LatentLearner> results = new ArrayList<>();
        {
            // best is the currently preferred candidate; results keeps every scored candidate in
            // ascending order so neighbours can be found by index later.
            LatentLearner best = null;
            // clusterCounts must be non-empty and strictly increasing: isBetterClusterCount throws
            // IllegalStateException unless the second count exceeds the first, and an empty list
            // leaves best null.
            for (int clusterCount : clusterCounts) {

                // calculate statistics for this number of states
                ClusterCountResult result = scoreClusterCount(
                    network,
                    nodes,
                    factory,
                    inferenceFactory,
                    cancellation,
                    progress,
                    latentVariable,
                    clusterCount,
                    runs,
                    partitionCount,
                    maxIterations,
                    true
                );

                ClusterCountOutput output = result.getOutput();
                // Only one count was requested, so exactly one score must come back.
                if (output.getScores().size() != 1) {
                    throw new IllegalStateException();
                }

                LatentLearner cv = new LatentLearner();
                cv.setScore(output.getScores().get(0));
                cv.setDistribution(result.getValues());

                // An infinite or NaN score stops the whole search before it can be compared.
                validateScore(cv.getScore());

                // The previous candidate is read before cv is appended, so it is the last one
                // scored rather than cv itself.
                LatentLearner lastCv = null;
                if (results.size() > 0) {
                    lastCv = results.get(results.size() - 1);
                }

                results.add(cv);

                if (best == null) {
                    best = cv;
                }

                // Stops at the first candidate that does not beat the one before it, and that
                // rejected candidate stays in results as the upper neighbour. Example with counts
                // 2, 3, 5, 10: if 3 beats 2 and 5 beats 3 but 10 does not beat 5, best is 5.
                if (lastCv == null) {
                    // first one, keep going
                }else{
                    if (!isBetterClusterCount(lastCv, cv)) {
                        // one less is better, escape
                        break;
                    }else{
                        // more is better, keep looking
                        best = cv;
                    }
                }
            }

            if (iterate) {
                // Search between the best candidate and its neighbours.
                // An improvement found below the best candidate is taken without searching above it.

                int index = results.indexOf(best);
                boolean improved = false;
                // index is 0 when the first candidate won, leaving nothing below to search.
                if (index > 0) {
                    // there is a lower point to compare with
                    LatentLearner lower = results.get(index - 1);
                    // A gap of at least 2 is needed for an integer in between; in the example 5 -
                    // 3 = 2, so count 4 can be tried.
                    if (best.getScore().getClusterCount() - lower.getScore().getClusterCount() > 1) {
                        // There is scope for testing between the two cluster counts
                        LatentLearner t = searchClusterCounts(
                            lower,
                            best,
                            network,
                            latentVariable,
                            nodes,
                            runs,
                            factory,
                            inferenceFactory,
                            cancellation,
                            progress,
                            partitionCount,
                            maxIterations,
                            true
                        );
                        // null means no midpoint qualified, so best stays as it was and the upper
                        // side is tried next.
                        if (t != null) {
                            best = t;
                            improved = true;
                        }
                    }
                }
                // An upper neighbour exists whenever the walk broke on a rejected candidate; if
                // the last candidate was best, index equals size - 1 and nothing is searched. In
                // the example this bisects between 5 and 10.
                if (!improved && index < results.size() - 1) {
                    // there is another point up to compare with
                    LatentLearner upper = results.get(index + 1);
                    LatentLearner t = searchClusterCounts(
                        best,
                        upper,
                        network,
                        latentVariable,
                        nodes,
                        runs,
                        factory,
                        inferenceFactory,
                        cancellation,
                        progress,
                        partitionCount,
                        maxIterations,
                        true
                    );
                    if (t != null) {
                        best = t;
                    }
                }
            }

            // We now know the best cluster count
            latentVariable.getStates().clear();
            // One state per chosen cluster, named State1, State2 and so on, replaces the initial
            // states.
            for (int i = 0; i < best.getScore().getClusterCount(); i++) {
                State state = new State("State" + (i + 1));
                latentVariable.getStates().add(state);
            }

            // Copied so the caller's list is not changed when the latent node is appended; the
            // final learn covers the children and the latent node on the full data set.
            List<Node> combinedNodes = new ArrayList<Node>(nodes);
            combinedNodes.add(latentVariable.getNode());

            // And its CPT
            learnDistributions(
                network,
                combinedNodes,
                factory.create(network),
                inferenceFactory,
                cancellation,
                progress,
                null
            );
        }

        return latentVariable;
    }

    /**
     * Builds ascending candidate counts from a fixed ladder capped at maxClusterCount, which is
     * 100 when null; 1 is kept only when test is true. Beyond 100 it adds steps of 50, 100, 200
     * and so on, and always ends on max. Example max = 300: the ladder up to 100, then 150, 250
     * and finally 300; with max = 4 and test false it is 2, 3, 4.
     */
    public static List<Integer> candidateClusterCounts(Integer maxClusterCount, boolean test) {
        int[] candidates = new int[] { 1, 2, 3, 5, 10, 20, 30, 40, 50, 75, 100 };
        int maxClusterCountDefault = candidates[ candidates.length - 1 ];
        int max = maxClusterCount!=null ? maxClusterCount : maxClusterCountDefault;

        List<Integer> clusterCounts = new ArrayList<>();
        for (int candidate: candidates) {
            if (candidate == 1 && !test) {
                continue;
            }
            if (candidate > max) {
                continue;
            }
            clusterCounts.add(candidate);
        }

        // add on further + 50, + 100 etc
        {
            // Needs at least one ladder value within max; with max below 2 and test false the list
            // is empty and this get throws.
            int last = clusterCounts.get(clusterCounts.size() - 1);
            int factor = 50;
            while (last < max) {
                last += factor;
                if (last <= max) {
                    clusterCounts.add(last);
                    // The step doubles only after an accepted value; an overshoot leaves last
                    // above max and ends the loop.
                    factor <<= 1; // keep doubling
                }
            }
            // Adds max itself when the ladder did not land on it exactly, such as 300 after 250.
            if (clusterCounts.get(clusterCounts.size() - 1) != max) {
                clusterCounts.add(max);
            }
        }
        return clusterCounts;
    }

    /**
     * Bisects between two scored candidates, lower having fewer states, trying at most three
     * midpoints. Returns the last midpoint that beat lower and was not beaten by upper, or null if
     * none did.
     */
    private static LatentLearner searchClusterCounts(
        LatentLearner lower,
        LatentLearner upper,
        Network network,
        Variable latentVariable,
        List<Node> nodes,
        int runs,
        EvidenceReaderCommandFactory factory,
        InferenceFactory inferenceFactory,
        Cancellation cancellation,
        StructuralProgressAdapter progress,
        Integer partitionCount,
        Integer maxIterations,
        boolean learnMarginal
        ) {
        int iterations = 3;
        LatentLearner result = null;
        while (iterations-- > 0) {
            // Stops once no integer lies strictly between the bounds, which also keeps every
            // midpoint strictly inside them as isBetterClusterCount requires.
            if (upper.getScore().getClusterCount() - lower.getScore().getClusterCount() < 2) {
                // no more to do
                break;
            }

            // Integer midpoint rounded down: lower 5 and upper 10 give 7.
            int clusterCount = (lower.getScore().getClusterCount() + upper.getScore().getClusterCount()) / 2;

            // compare the mid point
            ClusterCountResult result2 = scoreClusterCount(
                network,
                nodes,
                factory,
                inferenceFactory,
                cancellation,
                progress,
                latentVariable,
                clusterCount,
                runs,
                partitionCount,
                maxIterations,
                learnMarginal
            );
            ClusterCountOutput output2 = result2.getOutput();
            if (output2.getScores().size() != 1) {
                throw new IllegalStateException();
            }
            LatentLearner mid = new LatentLearner();
            mid.setScore(output2.getScores().get(0));
            mid.setDistribution(result2.getValues());
            validateScore(mid.getScore());

            // The mid point beats the lower one and the upper one does not beat it
            if (isBetterClusterCount(lower, mid) &&
                !isBetterClusterCount(mid, upper)) {
                // Kept as the answer so far; a later, narrower midpoint can overwrite it.
                result = mid;
            }

            // If upper does not beat mid the search moves down: with 5 and 10, mid 7 becomes the
            // upper bound and the next midpoint is 6.
            if (!isBetterClusterCount(mid, upper)) {
                // upper is not better than mid, so replace upper
                upper = mid;
            }else{

                // Upper beats mid while mid does not beat lower, so the scores give no direction
                // and the search ends.
                if (!isBetterClusterCount(lower, mid)) {
                    // mid is not better than lower, so no point in looking any further
                    break;
                }else{
                    // mid is better than lower, so replace lower
                    lower = mid;
                }
            }
        }
        return result;
    }

    /**
     * Counts states whose probability reaches one twentieth of the uniform share. Example with 5
     * states: the threshold is 1/5/20 = 0.01, so a state at 0.005 is not counted.
     */
    private static int countSignificantStates(double[] distribution) {
        double threshold = 1.0 / distribution.length;
        threshold /= 20.0;
        int count = 0;
        for (int i = 0; i < distribution.length; i++) {
            if (distribution[i] >= threshold) {
                count++;
            }
        }
        return count;
    }

    /**
     * Decides whether b, which must have strictly more states than a, is preferred. A lower score
     * for b rejects it at once; otherwise the value from Combinations.compareScores must reach
     * 0.01, and below 0.05 b is also rejected when any of its states falls under the
     * countSignificantStates threshold.
     */
    private static boolean isBetterClusterCount(LatentLearner a, LatentLearner b) {
        // b has more states, but if it is not better, then reject it
        if (a.getScore().getClusterCount() >= b.getScore().getClusterCount()) {
            throw new IllegalStateException();
        }
        double score1 = a.getScore().getScore();
        double score2 = b.getScore().getScore();
        // Equal scores still go on to compareScores.
        if (score2 < score1) {
            return false;
        }

        double p1 = Combinations.compareScores(score1, score2, false, false);

        if (p1 < 0.01) {
            // not convincing
            return false;
        }

        // With only a marginal improvement, reject b if some of its states are hardly used

        if (b.getDistribution() != null) {
            if (p1 < .05) {
                int count = countSignificantStates(b.getDistribution());
                // A state below the threshold makes the count smaller than the number of states,
                // so a marginal gain that leaves a state nearly empty does not justify the extra
                // states.
                if (count < b.getScore().getClusterCount()) {
                    // there are unused states
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Scores one cluster count by cross validation, with ClusterCount.detect calling back into the
     * actions below for partitioned data and learning. The partition count comes from
     * partitionCount, defaulting to 6. When learnMarginal is true it also learns the latent
     * marginal for that count on a network copy, for the unused-state check.
     */
    private static ClusterCountResult scoreClusterCount(
        Network network,
        List<Node> nodes,
        EvidenceReaderCommandFactory factory,
        InferenceFactory inferenceFactory,
        Cancellation cancellation,
        StructuralProgressAdapter progress,
        Variable latentVariable,
        int clusterCount,
        int runs,
        Integer partitionCount,
        Integer maxIterations,
        boolean learnMarginal
    ) {
        // Reports the count under test to the progress adapter before detection starts.
        progress.setTestCount(clusterCount);
        ClusterCountOptions options = new ClusterCountOptions();
        options.setInferenceFactory(inferenceFactory);
        int partitions = partitionCount != null ? partitionCount : 6;
        options.setPartitions(partitions);
        options.setEnsureTestWithoutCluster(false);
        options.setRunsPerConfiguration(runs);
        List<Integer> clusterCounts = new ArrayList<Integer>();
        clusterCounts.add(clusterCount);
        ClusterCountOutput output = ClusterCount.detect(
            network, 
            latentVariable,
            clusterCounts, 
            new ClusterCountActions() {
                // The instance initializer copies the captured arguments into fields that the two
                // callbacks read.
                private EvidenceReaderCommandFactory evidenceFactory;
                private ClusterCountOptions clusterOptions;
                private List<Node> childNodes;
                private Variable variable;
                private InferenceFactory learningInferenceFactory;
                private Cancellation learningCancellation;
                private StructuralProgressAdapter learningProgress;
                private Integer learningMaxIterations;
                {
                    this.evidenceFactory = factory;
                    this.clusterOptions = options;
                    this.childNodes = nodes;
                    this.variable = latentVariable;
                    this.learningInferenceFactory = inferenceFactory;
                    this.learningCancellation = cancellation;
                    this.learningProgress = progress;
                    this.learningMaxIterations = maxIterations;
                }

                @Override
                public final EvidenceReaderCommand createEvidenceReaderCommand(Network network, DataPartitioning partitioning) {
                    // Partitioned reader using the same partition count as options, so its folds
                    // match the cross validation setting.
                    return evidenceFactory.createPartitioned(network, partitioning, clusterOptions.getPartitions());
                }

                @Override
                public final void learn(Network network, EvidenceReaderCommand command) {
                    // Each fold relearns the same children and latent variable, looked up by name
                    // in the network passed in.
                    learnLatentDistributions(
                        network,
                        childNodes,
                        variable,
                        command,
                        learningInferenceFactory,
                        learningCancellation,
                        learningProgress,
                        learningMaxIterations
                    );
                }

            },
            options
            );

        ClusterCountResult result = new ClusterCountResult();
        result.setOutput(output);

        // Working on a copy leaves the original latent variable and its distributions untouched by
        // this relearn.
        if (learnMarginal) {
            // Relearn on a copy with the candidate states, to obtain the distribution of the latent variable
            Network copy = network.copy();

            // Find the equivalent variable in the copy
            Variable variableCopy = copy.getVariables().get(latentVariable.getName(), true);

            // Add the states
            variableCopy.getStates().clear();
            // States named Cluster1 onwards, one per candidate cluster, replace whatever states
            // the copied variable had.
            for (int i = 0; i < clusterCount; i++) {
                State state = new State("Cluster" + (i + 1));
                variableCopy.getStates().add(state);
            }

            // Now relearn
            learnLatentDistributions(
                copy,
                nodes,
                latentVariable,
                factory.create(copy),
                inferenceFactory,
                cancellation,
                progress,
                maxIterations
            );

            // the distribution that is of interest here is over the latent variable, which is 1-d
            if (variableCopy.getNode().getVariables().size() != 1) {
                throw new UnsupportedOperationException("Score clusters not supported for multi-variable latent nodes.");
            }

            // Sized from the table itself; because the latent node has no parents it holds the
            // probabilities over the candidate states.
            double[] distribution = new double[variableCopy.getNode().getDistribution().getTable().size()];
            variableCopy.getNode().getDistribution().getTable().copyTo(distribution);

            result.setValues(distribution);
        }

        return result;
    }

    /**
     * Relearn the distributions from the nodes and a new latent variable, looked up by name in the network.
     */
    private static void learnLatentDistributions(
        Network network,
        List<Node> nodes,
        Variable latentVariable,
        EvidenceReaderCommand command,
        InferenceFactory inferenceFactory,
        Cancellation cancellation,
        StructuralProgressAdapter progress,
        Integer maxIterations
    ) {

        // Children first, then the latent node; the passed Node objects only supply names, so a
        // copy's own nodes are the ones learned.
        List<Node> combinedNodes = new ArrayList<>();
        for (Node x: nodes) {
            combinedNodes.add(network.getNodes().get(x.getName(), true));
        }
        combinedNodes.add(network.getNodes().get(latentVariable.getNode().getName(), true));

        learnDistributions(
            network,
            combinedNodes,
            command,
            inferenceFactory,
            cancellation,
            progress,
            maxIterations
        );

    }

    /**
     * Turns every distribution each node holds, one per NodeDistributionKey, into a
     * DistributionSpecification so all of them are learned together in one run.
     */
    private static void learnDistributions(
        Network network, 
        List<Node> nodes, 
        EvidenceReaderCommand command, 
        InferenceFactory inferenceFactory,
        Cancellation cancellation,
        StructuralProgressAdapter progress,
        Integer maxIterations
        )
    {
        List<DistributionSpecification> distributions = new ArrayList<DistributionSpecification>();
        for (Node x: nodes) {
            for (Map.Entry<NodeDistributionKey, com.selreto.Distribution> dist: x.getDistributions().entrySet()) {
                distributions.add(new DistributionSpecification(x, dist.getKey()));
            }
        }
        learnParameters(network, distributions, command, inferenceFactory, cancellation, progress, maxIterations);
    }

    /**
     * Runs parameter learning with clustering-based initialization and a fixed seed of 0, so each
     * candidate starts from the same seed. A null maxIterations leaves the options' own maximum in
     * place; cancellation and progress are passed through to the learner.
     */
    public static void learnParameters(
        Network network,
        List<DistributionSpecification> distributions,
        EvidenceReaderCommand command,
        InferenceFactory inferenceFactory,
        Cancellation cancellation,
        StructuralProgressAdapter progress,
        Integer maxIterations
        )
    {
        ParameterLearning learning = new ParameterLearning(network, inferenceFactory);
        ParameterLearningOptions options = new ParameterLearningOptions();
        options.setSeed(0);
        options.getInitialization().setMethod(InitializationMethod.CLUSTERING);
        if (maxIterations != null) {
            options.setMaximumIterations(maxIterations);
        }
        options.setCancellation(cancellation);
        options.setProgress(progress);

        learning.learn(
            command,
            distributions,
            options
        );
        return;
    }

    /**
     * Rejects infinite and NaN scores, so only finite scores ever reach isBetterClusterCount.
     */
    private static void validateScore(ClusterScore score) {
        if (Combinations.isNegativeInfinity(score.getScore())) {
            throw new IllegalStateException("Error.  Cross validation score = -Infinity.  This can occur when there is anomalous data in a test partition.");
        }
        if (Combinations.isPositiveInfinity(score.getScore())) {
            throw new IllegalStateException("Error.  Cross validation score = +Infinity.");
        }
        if (Double.isNaN(score.getScore())) {
            throw new IllegalStateException("Error.  Cross validation score = NaN.");
        }
    }

    /**
     * Returns name itself only when nameIfUnused is true and neither a node nor a variable uses
     * it; otherwise appends 1, 2 and so on until a free name is found. Example: with Latent and
     * Latent1 taken, Latent2 is returned.
     */
    private static String uniqueVariableName(Network network,String name, boolean nameIfUnused) {

        if (nameIfUnused) {
            // can we use the original name?
            if (network.getNodes().get(name, false) == null &&
                network.getVariables().get(name, false) == null) {
                // use that name
                return name;
            }
        }

        int index = 1;
        while (index < Integer.MAX_VALUE) {
            String name2 = name + index;
            if (network.getNodes().get(name2, false) == null &&
                network.getVariables().get(name2, false) == null) {
                return name2;
            }
            ++index;
        }
        // Reached only if every numbered suffix below Integer.MAX_VALUE is taken.
        throw new IllegalStateException();
    }

    public ClusterScore getScore() {
        return score;
    }

    public void setScore(ClusterScore score) {
        this.score = score;
    }

    public double[] getDistribution() {
        return distribution;
    }

    public void setDistribution(double[] distribution) {
        this.distribution = distribution;
    }

}
