/*
 * Scores candidate cluster counts for a discrete cluster variable with k-fold cross validation and
 * then ranks them. detect validates its inputs and, for each count, rebuilds the cluster
 * variable's states on a copy of the network. It then runs cross validation runsPerConfiguration
 * times. Each run uses the caller's ClusterCountActions to build readers and to learn a fresh
 * network copy per fold, and uses evaluate to sum the test log likelihood. The median run score
 * for each count is kept in input order, and also in a copy sorted from highest to lowest score.
 */
package com.selreto.analysis;

import com.selreto.Network;
import com.selreto.State;
import com.selreto.StateValueType;
import com.selreto.Variable;
import com.selreto.VariableValueType;
import com.selreto.data.CrossValidation;
import com.selreto.data.CrossValidationActions;
import com.selreto.data.CrossValidationCombineMethod;
import com.selreto.data.CrossValidationNetwork;
import com.selreto.data.CrossValidationScore;
import com.selreto.data.CrossValidationTestResult;
import com.selreto.data.DataPartitioning;
import com.selreto.data.DefaultCrossValidationNetwork;
import com.selreto.data.DefaultCrossValidationScore;
import com.selreto.data.DefaultCrossValidationTestResult;
import com.selreto.data.DefaultReadOptions;
import com.selreto.data.EvidenceReader;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.inference.InconsistentEvidenceException;
import com.selreto.inference.Inference;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Class used to identify likely number of cluster states in a cluster variable.
 */
public final class ClusterCount {

    /**
     * Private constructor, since the class is used only through its static methods.
     */
    private ClusterCount() {
    }

    /**
     * Identify the likely number of states in a cluster variable.
     * <p>
     * It is assumed that the {@link VariableValueType#DISCRETE} <tt>cluster</tt> is already present in the Bayesian network.
     * <p>
     * For each value in <tt>clusterCounts</tt>, a copy of the network is made with that number of cluster states, and k-fold cross validation
     * is used to compute a log likelihood score.
     * <p>
     * By default (ie when <tt>runsPerConfiguration</tt> = 1), the score is based on a single run for each possible number of states.
     * <p>
     * When more than 1 <tt>runsPerConfiguration</tt> is used, the score is the median across all runs for each number of clusters.
     * <p>
     * The log likelihood is computed for every row in the test set, and the test results of each partition are combined with an unweighted sum.
     *
     * @param network         A Bayesian network with the cluster variable.
     * @param cluster         The cluster variable to be used.
     * @param clusterCounts   The numbers of cluster states to be tested.
     * @param actions         A class implementing learn and evidence reader actions. This will be called multiple times to learn and test different models.
     * @param options         Cluster count options.
     *
     * @return ClusterCountOutput describing the score for each cluster count.
     */
    public static ClusterCountOutput detect(final Network network, final Variable cluster, List<Integer> clusterCounts, final ClusterCountActions actions, ClusterCountOptions options) {
        if (network == null)
            throw new NullPointerException("network");
        if (cluster == null)
            throw new NullPointerException("cluster");
        if (clusterCounts == null)
            throw new NullPointerException("clusterCounts");
        if (options == null)
            throw new NullPointerException("options");

        // The cluster must be this network's own instance, because each copy below finds it again
        // by name.
        if (!network.getVariables().contains(cluster))
            throw new IllegalArgumentException("Cluster does not belong to network");

        if (cluster.getValueType() != VariableValueType.DISCRETE)
            throw new IllegalArgumentException("Cluster must be a discrete variable");

        if (cluster.getStateValueType() != StateValueType.NONE)
            throw new IllegalArgumentException("Only supported for variables with StateValueType = None");

        // This check runs before the empty-list check, so with the option on, an empty list fails
        // here with the message about the value 1.
        if (options.getEnsureTestWithoutCluster()) {
            if (!clusterCounts.contains(1)) {
                throw new IllegalArgumentException("Cluster counts must include a value of 1, when options.EnsureTestWithoutCluster is true (recommended)");
            }
        }

        if (clusterCounts.size() <= 0)
            throw new IllegalArgumentException("At least 1 cluster counts must be specified.");

        ClusterScore[] scores = new ClusterScore[clusterCounts.size()];

        // Counts are validated inside the loop, so a zero or negative count that follows valid
        // ones aborts only after the earlier counts have already been cross validated.
        for(int i = 0; i < scores.length; i++) {
            int clusterCount = clusterCounts.get(i);
            if (clusterCount <= 0)
                throw new IllegalArgumentException("Each cluster count must be >= 1");

            // Each count works on its own copy, so the caller's network keeps its original states.
            final Network copiedNetwork = network.copy(); // don't affect network

            // set cluster number
            Variable clusterVariable = copiedNetwork.getVariables().get(cluster.getName(), true);

            // The old states are replaced by generated names; a count of 3 gives Cluster1,
            // Cluster2 and Cluster3.
            clusterVariable.getStates().clear();
            for(int n = 0; n < clusterCount; n++) {
                clusterVariable.getStates().add(new State("Cluster" + (n + 1)));
            }

            // Copied into a final local so the anonymous actions below can capture it.
            final ClusterCountOptions runOptions = options;

            List<Double> runScores = new ArrayList<Double>();
            for(int runNumber = 0; runNumber < runOptions.getRunsPerConfiguration(); runNumber++) {
                // The result is expected to hold exactly one score, which the check below
                // enforces; combine builds that score from the results of all folds.
                CrossValidationScore[] runScoresArray = CrossValidation.kFold(runOptions.getPartitions(), 1, new CrossValidationActions() {
                    @Override
                    public CrossValidationNetwork learn(DataPartitioning trainingPartitioning) {
                        // Each training fold learns on a fresh copy of the resized network, so
                        // parameters learned in one fold or run never carry into another.
                        Network network = copiedNetwork.copy();

                        final EvidenceReaderCommand command = actions.createEvidenceReaderCommand(network, trainingPartitioning);

                        actions.learn(network, command);

                        return new DefaultCrossValidationNetwork(network);
                    }

                    @Override
                    public CrossValidationTestResult[] test(DataPartitioning testPartitioning, CrossValidationNetwork crossValidationNetwork) {

                        final EvidenceReaderCommand command = actions.createEvidenceReaderCommand(crossValidationNetwork.getNetwork(), testPartitioning);

                        // The whole test partition is scored against the network that was learned
                        // for this fold.
                        CrossValidationTestResult testResult = evaluate(crossValidationNetwork.getNetwork(), command, runOptions);

                        return new CrossValidationTestResult[] { testResult };
                    }

                    @Override
                    public CrossValidationScore combine(int metric, CrossValidationTestResult[] testResults) {
                        // Fold log likelihoods are simply added; for example, folds scoring -40,
                        // -35 and -42 give -117.
                        double result = CrossValidation.combine(Arrays.asList(testResults), CrossValidationCombineMethod.UNWEIGHTED_SUM);
                        return new DefaultCrossValidationScore(result);
                    }
                });

                if (runScoresArray.length != 1)
                    throw new IllegalStateException();

                runScores.add(runScoresArray[0].getScore());
            }

            // Run scores are sorted ascending before the median is taken; three runs scoring -120,
            // -100 and -110 give a median of -110.
            Collections.sort(runScores);

            double medianScore = InformationMeasures.median(runScores);

            scores[i] = new ClusterScore(clusterCount, medianScore);
        }

        // scores keeps the caller's count order, while this copy is the one that gets ranked.
        ClusterScore[] scoresToBest = new ClusterScore[clusterCounts.size()];

        System.arraycopy(scores, 0, scoresToBest, 0, scores.length);

        // Negating the comparison puts the highest log likelihood first. For counts 1, 2 and 3
        // scoring -500, -420 and -430, the order is 2, 3, 1. Arrays.sort on objects is stable, so
        // counts with equal scores keep their input order.
        Arrays.sort(scoresToBest, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                ClusterScore s1 = (ClusterScore)o1;
                ClusterScore s2 = (ClusterScore)o2;
                return -Double.valueOf(s1.getScore()).compareTo(Double.valueOf(s2.getScore()));
            }
        });

        return new ClusterCountOutput(Arrays.asList(scores), Arrays.asList(scoresToBest));
    }

    /**
     * Sums the log likelihood and evidence weight of every row the command reads, using a new
     * inference engine that the options' factory creates for the given network.
     */
    private static DefaultCrossValidationTestResult evaluate(Network network, EvidenceReaderCommand command, ClusterCountOptions options) {

        Inference clusterInference = options.getInferenceFactory().createInferenceEngine(network);

        QueryOptions queryOptions = options.getInferenceFactory().createQueryOptions();
        // Requests the log likelihood so that each query reports a value for the current row.
        queryOptions.setLogLikelihood(true);

        QueryOutput queryOutput = options.getInferenceFactory().createQueryOutput();

        // An empty test partition leaves both totals at 0.
        double logLikelihood = 0.0;
        double weight = 0.0;

        // Each read loads the next row into the engine's own evidence, so the query that follows
        // sees exactly that row.
        EvidenceReader reader = command.executeReader();
        try {
            DefaultReadOptions ro = new DefaultReadOptions();

            while(reader.read(clusterInference.getEvidence(), ro)) {
                try {
                    // Inconsistent evidence in any row is rethrown unchecked, which aborts the
                    // whole detect call instead of skipping the row.
                    clusterInference.query(queryOptions, queryOutput);
                } catch (InconsistentEvidenceException e) {
                    throw new RuntimeException(e);
                }

                weight += clusterInference.getEvidence().getWeight();
                logLikelihood += queryOutput.getLogLikelihood();
            }
        } finally {
            // The reader is closed even when a query throws.
            reader.close();
        }

        // The summed log likelihood is passed for both value arguments of the test result.
        return new DefaultCrossValidationTestResult(weight, logLikelihood, logLikelihood);
    }
}
