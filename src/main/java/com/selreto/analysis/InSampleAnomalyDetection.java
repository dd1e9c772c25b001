/*
 * Learns one density per cross-validation training partition and then scores new evidence against
 * all of them. learn runs k-fold cross-validation only for its training step: each fold trains a
 * copy of the network through the caller's actions and fits a histogram density over the values
 * WeightedValueIterable yields for that fold. After the folds finish, it builds one inference
 * engine per fold network, with a name-based map from source variables to fold variables. test
 * copies the evidence into each fold engine, queries the log-likelihood, reads that fold's
 * histogram CDF at it, and reports the smallest CDF. The densities and queries lists are parallel
 * and are paired by index.
 */
package com.selreto.analysis;

import com.selreto.Network;
import com.selreto.Node;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.data.CrossValidation;
import com.selreto.data.CrossValidationActions;
import com.selreto.data.CrossValidationNetwork;
import com.selreto.data.CrossValidationScore;
import com.selreto.data.CrossValidationTestResult;
import com.selreto.data.DataPartitioning;
import com.selreto.data.DefaultCrossValidationNetwork;
import com.selreto.data.DefaultCrossValidationScore;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.data.EvidenceReaderCommandFactory;
import com.selreto.inference.Evidence;
import com.selreto.inference.InconsistentEvidenceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Detection of in-sample anomalies in the training data set. */
public final class InSampleAnomalyDetection {
    /**
     * One entry per fold, appended in the order CrossValidation calls learn; each holds the fold
     * network and its histogram.
     */
    private List<HistogramContext> densities;
    /**
     * Filled after cross-validation in the same order as densities, so index i of each list refers
     * to the same fold.
     */
    private List<InferenceQueryState> queries;
    /**
     * The caller's source network; test rejects evidence built on any other instance.
     */
    private Network network;

    /**
     * Private; instances are only created by learn, which fills every field.
     */
    private InSampleAnomalyDetection() {
        densities = new ArrayList<HistogramContext>();
        queries = new ArrayList<InferenceQueryState>();
    }

    /**
     * Prepares in sample anomaly detection using the specified network, data set, actions and options.
     * @param network The network.
     * @param evidenceReaderCommandFactory A command factory that provides each training partition.
     * @param actions Actions to perform for each training partition.
     * @param options Options.
     * @return An instance of InSampleAnomalyDetection.
     * @throws NullPointerException network or evidenceReaderCommandFactory or actions or options
     * @throws UnsupportedOperationException Time series/sequences not currently supported
     * @throws IllegalStateException
     */
    public static InSampleAnomalyDetection learn(
            final Network network,
            final EvidenceReaderCommandFactory evidenceReaderCommandFactory,
            final InSampleAnomalyDetectionActions actions,
            final InSampleAnomalyDetectionOptions options) {
        if (network == null) {
            throw new NullPointerException("network");
        }
        if (evidenceReaderCommandFactory == null) {
            throw new NullPointerException("evidenceReaderCommandFactory");
        }
        if (actions == null) {
            throw new NullPointerException("actions");
        }
        if (options == null) {
            throw new NullPointerException("options");
        }

        final InSampleAnomalyDetection detection = new InSampleAnomalyDetection();
        detection.network = network;

        // Any node that is not contemporal stops learning before any fold is trained.
        for (final Node node : network.getNodes()) {
            if (node.getTemporalType() != TemporalType.CONTEMPORAL) {
                throw new UnsupportedOperationException("Time series/sequences not currently supported");
            }
        }

        // Only learn does work here: test returns no results and combine returns NaN, so the fold
        // loop serves solely to train one network and histogram per training partition.
        CrossValidationScore[] scores = CrossValidation.kFold(options.getPartitions(), 0, new CrossValidationActions() {
            private Network sourceNetwork = network;
            private EvidenceReaderCommandFactory readerCommandFactory = evidenceReaderCommandFactory;
            private InSampleAnomalyDetectionOptions detectionOptions = options;
            private InSampleAnomalyDetectionActions detectionActions = actions;
            private InSampleAnomalyDetection anomalyDetection = detection;

            @Override
            public final CrossValidationNetwork learn(DataPartitioning trainingPartitioning) {
                // Each fold trains its own copy, so fold networks do not share learned parameters
                // with each other.
                Network trainingNetwork = sourceNetwork.copy();

                EvidenceReaderCommand command = readerCommandFactory.createPartitioned(
                        trainingNetwork,
                        trainingPartitioning,
                        detectionOptions.getPartitions());

                // The callback must train trainingNetwork from command; the histogram below is
                // fitted against whatever state the callback leaves the network in.
                detectionActions.learn(trainingNetwork, command);

                // Learn our densities across all partitions
                HistogramContext hc = new HistogramContext();
                hc.network = trainingNetwork;
                anomalyDetection.densities.add(hc);
                HistogramDensityOptions hdo = new HistogramDensityOptions();
                hc.histogram = HistogramDensity.learn(new WeightedValueIterable(
                                hc.network,
                                command,
                                detectionOptions.getInferenceFactory()),
                        hdo);

                return new DefaultCrossValidationNetwork(trainingNetwork);
            }

            @Override
            public final CrossValidationTestResult[] test(
                    DataPartitioning testPartitioning,
                    CrossValidationNetwork crossValidationNetwork) {
                return new CrossValidationTestResult[]{};
            }

            @Override
            public final CrossValidationScore combine(
                    int metric,
                    CrossValidationTestResult[] testResults) {
                return new DefaultCrossValidationScore(Double.NaN);
            }
        });

        // The test step above returns no results, so a non-empty score array is unexpected and
        // aborts learning.
        if (scores.length != 0) {
            throw new IllegalStateException();
        }

        // Now create an inference engine for each partition network
        for (int i = 0; i < detection.densities.size(); i++) {
            HistogramContext hc = detection.densities.get(i);

            final InferenceQueryState qd = new InferenceQueryState();

            qd.inference = options.getInferenceFactory().createInferenceEngine(hc.network);
            qd.queryOptions = options.getInferenceFactory().createQueryOptions();
            qd.queryOutput = options.getInferenceFactory().createQueryOutput();

            // score reads the log-likelihood from queryOutput, so it is requested on every engine.
            qd.queryOptions.setLogLikelihood(true);

            // Setup the variable mapping between source and target networks
            qd.variableMap = new HashMap<Variable, Variable>();
            for (Variable originalVariable : network.getVariables()) {
                // Fold variables are found by the source variable's name, since each fold network
                // is a separate copy with its own variable objects.
                Variable targetVariable = hc.network.getVariables().get(originalVariable.getName(), true);
                qd.variableMap.put(originalVariable, targetVariable);
            }

            detection.queries.add(qd);
        }

        return detection;
    }

    private static double score(
            Evidence sourceEvidence,
            InferenceQueryState iqd,
            HistogramContext histogramContext) {
        // Moves evidence set on source variables onto the matching fold variables, so callers only
        // ever build evidence on the source network.
        InformationMeasures.copyEvidence(
                sourceEvidence,
                iqd.inference.getEvidence(),
                sourceEvidence.getNetwork().getVariables(),
                iqd.variableMap,
                null);

        // Inconsistent evidence is rethrown unchecked, so test fails instead of returning a score.
        try {
            iqd.inference.query(iqd.queryOptions, iqd.queryOutput);
        } catch (InconsistentEvidenceException ex) {
            throw new RuntimeException(ex);
        }

        Double logLikelihood = iqd.queryOutput.getLogLikelihood();

        // A small value means the case's log-likelihood lies in the lower tail of this fold's
        // histogram.
        return histogramContext.histogram.cdf(logLikelihood);
    }

    /**
     * Runs the test on specified evidence.
     * @param evidence The evidence to test.
     * @return Anomaly scoring and data associated with the test.
     * @throws NullPointerException evidence
     * @throws IllegalArgumentException Network is not the same instance used to create this in-sample anomaly detection instance
     */
    public final InSampleAnomalyDetectionOutput test(Evidence evidence) {
        if (evidence == null) {
            throw new NullPointerException("evidence");
        }
        // Reference check: variableMap is keyed by this exact network's variables, so evidence
        // from an equal but different instance could not be mapped.
        if (evidence.getNetwork() != network) {
            throw new IllegalArgumentException("Network is not the same instance used to create this in-sample anomaly detection instance");
        }
        // Stays null only if there are no folds; unboxing it into the output's double would then
        // throw NullPointerException.
        Double score = null;
        int count = densities.size();
        for (int i = 0; i < count; i++) {
            HistogramContext h = densities.get(i);
            InferenceQueryState iqd = queries.get(i);
            double s = score(evidence, iqd, h);
            // Keeps the minimum across folds, so one fold finding the case unlikely is enough.
            // Example: fold CDFs 0.40, 0.005 and 0.30 give 0.005, which isAnomalous flags at its
            // default tolerance of 0.01.
            if (score == null) { // First
                score = s;
            } else {
                if (s < score) {
                    score = s;
                }
            }
        }
        return new InSampleAnomalyDetectionOutput(score);
    }
}
