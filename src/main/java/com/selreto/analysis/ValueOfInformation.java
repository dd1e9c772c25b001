/*
 * Computes value-of-information statistics for a hypothesis against candidate test variables,
 * using an inference engine built by the supplied factory. The public entry point validates its
 * inputs, creates a fresh engine and copies the evidence into it. It then takes one of three
 * paths: change in maximum expected utility when the network holds any decision variable; mutual
 * information from hypothesis-test joint distributions when the hypothesis or any test is
 * continuous; otherwise an all-discrete expected entropy reduction. Each path registers query
 * distributions on the engine, queries it, and returns a hypothesis statistic plus one output per
 * test variable in input order. Shared helpers clamp discrete results into the range from zero to
 * the hypothesis entropy and form improvement ratios.
 */
package com.selreto.analysis;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.Network;
import com.selreto.State;
import com.selreto.Table;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableKind;
import com.selreto.VariableValueType;
import com.selreto.inference.Evidence;
import com.selreto.inference.EvidenceType;
import com.selreto.inference.InconsistentEvidenceException;
import com.selreto.inference.Inference;
import com.selreto.inference.InferenceFactory;
import com.selreto.inference.QueryDistribution;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;
import com.selreto.statistics.Entropy;
import com.selreto.statistics.LogarithmBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Provides methods for Value of Information analysis
 */
public final class ValueOfInformation {

    /**
     * Not instantiable; all functionality is in static methods.
     */
    private ValueOfInformation() {

    }

    /**
     * Calculates Value of Information by analyzing each test variable in turn.
     *
     * @param hypothesis    The hypothesis variable.
     * @param testVariables The variables we may test, one at a time.
     * @param evidence      Evidence set in the network.
     * @param factory       The algorithm to use.
     * @param options       Users of this method are recommended to allocate a new ValueOfInformationOptions object to
     *                      ensure recommended default options are used.
     * @return the result.
     */
    public static ValueOfInformationOutput calculate(Variable hypothesis, List<Variable> testVariables, Evidence evidence, InferenceFactory factory, ValueOfInformationOptions options)
            throws InconsistentEvidenceException {
        // Checked here because the loop below walks the list; each variable is wrapped in a
        // context built from the variable alone, so no time is attached.
        if (testVariables == null) {
            throw new NullPointerException("testVariables");
        }
        List<VariableContext> testVariablesContexts = new ArrayList<VariableContext>();
        for (Variable variable : testVariables) {
            testVariablesContexts.add(new VariableContext(variable));
        }
        return calculate(new VariableContext(hypothesis), testVariablesContexts, evidence, factory, options);
    }

    /**
     * Calculates Value of Information by analyzing each test variable in turn.
     *
     * @param hypothesis    The hypothesis variable.
     * @param testVariables The variables we may test, one at a time.
     * @param evidence      Evidence set in the network.
     * @param factory       The algorithm to use.
     * @param options       Users of this method are recommended to allocate a new ValueOfInformationOptions object to
     *                      ensure recommended default options are used.
     * @return the result.
     */
    public static ValueOfInformationOutput calculate(VariableContext hypothesis, List<VariableContext> testVariables, Evidence evidence, InferenceFactory factory, ValueOfInformationOptions options)
            throws InconsistentEvidenceException {
        if (hypothesis == null) {
            throw new NullPointerException("hypothesis");
        }

        if (options == null) {
            throw new NullPointerException("options");
        }

        final Variable hypothesisVariable = hypothesis.getVariable();

        // The network is reached through the hypothesis node, and every test variable must belong
        // to this same network.
        if (hypothesisVariable.getNode() == null) {
            throw new IllegalArgumentException("Hypothesis does not belong to a node.");
        }
        final Network network = hypothesisVariable.getNode().getNetwork();
        if (network == null) {
            throw new IllegalArgumentException("Hypothesis does not belong to a network.");
        }
        if (testVariables == null) {
            throw new NullPointerException("testVariables");
        }

        // Evidence is optional, but when given the hypothesis must carry none at its context time.
        if (evidence != null && evidence.getEvidenceType(hypothesisVariable, hypothesis.getTime()) != EvidenceType.NONE) {
            throw new IllegalArgumentException("Hypothesis variable cannot have evidence set (at the specified time if any).");
        }

        if (factory == null) {
            throw new NullPointerException("factory");
        }

        checkTestVariables(testVariables, network);

        // A new engine per call, so query distributions and evidence changes made below stay on
        // this engine.
        final Inference inference = factory.createInferenceEngine(network);

        final QueryOptions queryOptions = factory.createQueryOptions();
        final QueryOutput queryOutput = factory.createQueryOutput();
        queryOptions.setTerminalTime(options.getTerminalTime());

        boolean hypothesisContinuous = hypothesisVariable.getValueType() == VariableValueType.CONTINUOUS;
        int continuousTestCount = 0;
        for (VariableContext context : testVariables) {
            if (context.getVariable().getValueType() == VariableValueType.CONTINUOUS) {
                continuousTestCount++;
            }
        }

        // The decision check comes first and covers the whole network, so a continuous hypothesis
        // in a network with decisions still takes the decision path, where it is rejected unless
        // it is a decision.
        boolean decisionGraph = hasDecisionVariable(inference.getNetwork());

        if (decisionGraph) {
            // In every branch, applyEvidence also empties the engine's query list, so each path
            // starts with no registered distributions.
            applyEvidence(evidence, inference);

            return calculateDecisionGraph(hypothesis, testVariables, inference, queryOptions, queryOutput);
        } else if (continuousTestCount > 0 || hypothesisContinuous) {
            applyEvidence(evidence, inference);
            return calculateMutualInformation(hypothesis, testVariables, inference, queryOptions, queryOutput, options);
        } else {
            applyEvidence(evidence, inference);
            return calculateDiscreteInformation(hypothesis, testVariables, inference, queryOptions, queryOutput, options);
        }
    }

    /**
     * Requires a decision hypothesis, a single non-temporal utility node and discrete probability
     * tests. The baseline is the best utility mean over decision states; each test's statistic is
     * that best mean averaged over the test's states, weighting each state by its probability.
     */
    private static ValueOfInformationOutput calculateDecisionGraph(VariableContext hypothesis, List<VariableContext> testVariables, Inference inference, QueryOptions
            queryOptions, QueryOutput queryOutput)
            throws InconsistentEvidenceException {
        Variable hyp = hypothesis.getVariable();
        if (hyp.getKind() != VariableKind.DECISION) {
            throw new UnsupportedOperationException("Hypothesis must be a decision node for value of information analysis on a decision graph.");
        }
        List<Variable> leaves = new ArrayList<Variable>();
        for (Variable variable : inference.getNetwork().getVariables()) {
            if (variable.getKind() == VariableKind.UTILITY) {
                leaves.add(variable);
            }
        }
        // A null result is treated as there being no single utility node to measure against.
        Variable leaf = InformationMeasures.soleUtilityVariable(leaves);
        if (leaf == null) {
            throw new IllegalStateException("Could not find unique leaf utility node in decision graph");
        }
        if (leaf.getNode().getTemporalType() != TemporalType.CONTEMPORAL) {
            throw new UnsupportedOperationException("Not supported for temporal decision graphs");
        }

        VariableContext leafHead = new VariableContext(leaf, null, HeadTail.HEAD);

        Table[] results = new Table[testVariables.size()];

        // The joint of the discrete decision and the continuous utility holds one utility mean per
        // decision state, which maxMean reads.
        CLGaussian clg = new CLGaussian(new VariableContext[]{hypothesis, leafHead});

        inference.getQueryDistributions().add(clg);

        // Test marginals are registered alongside the joint, so one query yields both the baseline
        // and every test's state probabilities.
        for (int i = 0; i < testVariables.size(); i++) {
            VariableContext variable = testVariables.get(i);
            if (variable.getVariable().getKind() != VariableKind.PROBABILITY) {
                throw new UnsupportedOperationException("Decision graph value of information test variables cannot be other decisions or utilities");
            }
            if (variable.getVariable().getValueType() != VariableValueType.DISCRETE) {
                throw new UnsupportedOperationException("Decision graph value of information only supports discrete test variables");
            }
            // A path from the decision node to the test node means the test lies downstream of the
            // decision, and such a test is rejected.
            if (InformationMeasures.hasPath(hypothesis.getVariable().getNode(), variable.getVariable().getNode())) {
                throw new UnsupportedOperationException("Test variables cannot be children of a decision hypothesis.");
            }

            results[i] = new Table(variable);
            inference.getQueryDistributions().add(results[i]);
        }

        inference.query(queryOptions, queryOutput);

        double original = maxMean(clg);

        // Only the joint stays registered for the per-state queries below; results[i] keep the
        // marginals from the first query.
        inference.getQueryDistributions().clear();
        inference.getQueryDistributions().add(clg);

        ValueOfInformationTestOutput[] testOutputs = new ValueOfInformationTestOutput[testVariables.size()];

        for (int i = 0; i < testVariables.size(); i++) {
            VariableContext v = testVariables.get(i);

            // The engine's evidence includes the copied caller evidence, so a test observed there
            // is rejected at this point, after the first query has run.
            EvidenceType evidenceType = inference.getEvidence().getEvidenceType(v.getVariable(), v.getTime());
            if (evidenceType != EvidenceType.NONE) {
                throw new UnsupportedOperationException("Decision graph value of information does not currently support test variables with evidence set.");
            }

            double sum = 0;
            // Example: state probabilities 0.3 and 0.7 with best means 10 and 20 give sum 3 + 14 =
            // 17; with original 15 the improvement is 2. Zero-probability states are skipped, so
            // no query runs under impossible evidence.
            for (int j = 0; j < v.getVariable().getStates().size(); j++) {
                double stateProbability = results[i].get(j);
                if (stateProbability > 0) {
                    State state = v.getVariable().getStates().get(j);
                    Integer t = v.getTime();
                    inference.getEvidence().setState(state, t);
                    inference.query(queryOptions, queryOutput);
                    double mean = maxMean(clg);
                    sum += stateProbability * mean;
                    // Clearing after each state returns the engine to the caller's evidence before
                    // the next state or test is tried.
                    inference.getEvidence().clear(v.getVariable(), t);
                }
            }

            // The improvement here is an absolute difference in expected utility, not a ratio as
            // in the information paths.
            testOutputs[i] = new ValueOfInformationTestOutput(v, sum, ValueOfInformationKind.M_E_U, (sum - original));
        }

        return new ValueOfInformationOutput(original, Arrays.asList(testOutputs));
    }

    /**
     * Expects one continuous head (the utility), no continuous tail and one discrete variable (the
     * decision). It returns the largest utility mean among decision states with a nonzero table
     * entry. Example: entries [0.5, 0, 0.5] with means [4, 9, 6] give 6, because the state with
     * mean 9 has a zero entry.
     */
    private static double maxMean(CLGaussian clg) {
        Double max = null;
        if (clg.getSortedContinuousHead().size() != 1) {
            throw new IllegalStateException();
        }
        if (clg.getSortedContinuousTail().size() > 0) {
            throw new IllegalStateException();
        }
        if (clg.getTable().getSortedVariables().size() != 1) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < clg.getTable().size(); i++) {
            if (clg.getTable().get(i) != 0) {
                double mean = clg.getMean(i, 0);
                if (max == null) {
                    max = mean;
                } else {
                    if (mean > max) {
                        max = mean;
                    }
                }
            }
        }
        return max;
    }

    /**
     * True as soon as any variable in the network is a decision.
     */
    private static boolean hasDecisionVariable(Network network) {
        for (Variable v : network.getVariables()) {
            if (v.getKind() == VariableKind.DECISION) {
                return true;
            }
        }
        return false;
    }

    /**
     * Registers the hypothesis marginal and one hypothesis-test joint per test, runs a single
     * query, then reports the mutual information of each joint. The hypothesis entropy is the
     * overall statistic.
     */
    private static ValueOfInformationOutput calculateMutualInformation(VariableContext hypothesis, List<VariableContext> testVariables, Inference inference, QueryOptions
            queryOptions, QueryOutput queryOutput, ValueOfInformationOptions options)
            throws InconsistentEvidenceException {
        Distribution hypDistribution;
        boolean hypothesisContinuous = hypothesis.getVariable().getValueType() == VariableValueType.CONTINUOUS;
        if (hypothesisContinuous) {
            hypDistribution = new CLGaussian(hypothesis);
        } else {
            hypDistribution = new Table(hypothesis);
        }
        inference.getQueryDistributions().add(hypDistribution);

        Distribution[] jointDistributions = new Distribution[testVariables.size()];

        for (int i = 0; i < testVariables.size(); i++) {
            VariableContext v = testVariables.get(i);
            boolean testContinuous = v.getVariable().getValueType() == VariableValueType.CONTINUOUS;

            // A joint is a CLGaussian if either side is continuous; otherwise it is a plain table.
            boolean continuous = hypothesisContinuous || testContinuous;

            // A test equal to the hypothesis (same variable and same time, with two null times
            // counting as equal) gets no joint. Its statistic is then the hypothesis entropy, with
            // improvement 1 when discrete.
            if (v.getVariable() == hypothesis.getVariable() && (v.getTime() == null ? hypothesis.getTime() == null : v.getTime().equals(hypothesis.getTime()))) {
                // same.
                jointDistributions[i] = null; // will be interpreted as entropy
            } else {
                Distribution jointDistribution;
                VariableContext[] pair = new VariableContext[]{hypothesis, v};
                if (continuous) {
                    jointDistribution = new CLGaussian(pair);
                } else {
                    jointDistribution = new Table(pair);
                }
                jointDistributions[i] = jointDistribution;
                inference.getQueryDistributions().add(jointDistribution);
            }
        }

        inference.query(queryOptions, queryOutput);

        // Any logarithm base other than TWO is passed as false.
        double hypEntropy = InformationMeasures.entropy(hypDistribution, null, options.getLogarithmBase() == LogarithmBase.TWO);

        ValueOfInformationTestOutput[] testOutputs = new ValueOfInformationTestOutput[testVariables.size()];

        // A continuous hypothesis is excluded because its differential entropy can be zero or
        // negative without implying certainty.
        if (!hypothesisContinuous && hypEntropy <= 0) {
            // Hypothesis already gives a definite result, test variable mutual information must be 0
            fillZeroOutputs(testVariables, ValueOfInformationKind.MUTUAL_INFORMATION, testOutputs);
        } else {
            for (int i = 0; i < testVariables.size(); i++) {
                VariableContext v = testVariables.get(i);
                Distribution jointDistribution = jointDistributions[i];

                Double stat;
                Double improve = null;
                if (jointDistribution == null) {
                    stat = hypEntropy;
                    if (hypothesis.getVariable().getValueType() == VariableValueType.DISCRETE) {
                        improve = 1.0;
                    }
                } else {
                    VariableContext hc = jointDistribution.getSortedVariables().get(0);
                    VariableContext vc = jointDistribution.getSortedVariables().get(1);
                    stat = InformationMeasures.mutualInformation(jointDistribution, hc, vc, options.getLogarithmBase() == LogarithmBase.TWO);
                    // Clamping and the ratio apply only when both variables are discrete;
                    // otherwise the raw value is kept and the improvement stays null. Example:
                    // entropy 0.69 and a computed value of 0.72 clamp to 0.69, giving improvement
                    // 1.0.
                    if (hc.getVariable().getValueType() == VariableValueType.DISCRETE && vc.getVariable().getValueType() == VariableValueType.DISCRETE) {

                        // We must clamp
                        stat = clamp(hypEntropy, stat);

                        improve = safeRatio(hypEntropy, stat);
                    }
                }

                testOutputs[i] = new ValueOfInformationTestOutput(v, stat, ValueOfInformationKind.MUTUAL_INFORMATION, improve);
            }
        }

        return new ValueOfInformationOutput(hypEntropy, Arrays.asList(testOutputs));
    }

    /**
     * Every test gets statistic 0 and improvement 0.0 when observing it cannot reduce the
     * hypothesis entropy.
     */
    private static void fillZeroOutputs(List<VariableContext> testVariables, ValueOfInformationKind kind, ValueOfInformationTestOutput[] testOutputs) {
        for (int i = 0; i < testVariables.size(); i++) {
            final VariableContext v = testVariables.get(i);
            testOutputs[i] = new ValueOfInformationTestOutput(v, 0, kind, 0.0);
        }
    }

    /**
     * The copy goes into the engine's own evidence. Clearing the query list here gives each
     * calculation path an empty list to register into.
     */
    private static void applyEvidence(Evidence evidence, Inference inference) {
        if (evidence != null) {
            // transfer into inference engine
            inference.getEvidence().copy(evidence);
        }

        // Remove any existing query distributions
        inference.getQueryDistributions().clear();
    }

    /**
     * Null entries are rejected, and networks are compared by reference.
     */
    private static void checkTestVariables(List<VariableContext> testVariables, Network network) {
        for (int i = 0; i < testVariables.size(); i++) {
            VariableContext context = testVariables.get(i);
            if (context == null) {
                throw new IllegalArgumentException("Test variables cannot be null");
            }

            Variable test = context.getVariable();

            if (test.getNode() == null) {
                throw new IllegalArgumentException("One or more test variables do not belong to nodes.");
            }
            if (test.getNode().getNetwork() == null) {
                throw new IllegalArgumentException("One or more test variables do not belong to a network.");
            }
            if (test.getNode().getNetwork() != network) {
                throw new IllegalArgumentException("Test variables must belong to the same network as the hypothesis.");
            }
        }
    }

    /**
     * For each discrete test, computes the sum over test states c of P(c)(H(A) - H(A|c)). P(A|c)
     * comes from Bayes' rule, using P(c|A) gathered by setting each hypothesis state as evidence
     * in turn.
     */
    private static ValueOfInformationOutput calculateDiscreteInformation(VariableContext hypothesis, List<VariableContext> testVariables, Inference inference, QueryOptions
            queryOptions, QueryOutput queryOutput, ValueOfInformationOptions options)
            throws InconsistentEvidenceException {
        Variable hypVar = hypothesis.getVariable();

        // Test marginals are registered first, at indexes 0 to n-1, so get(i) below refers to test
        // i. Continuous tests are registered and queried, but the statistic loop then throws for
        // them.
        for (int i = 0; i < testVariables.size(); i++) {
            VariableContext context = testVariables.get(i);
            Variable v = context.getVariable();
            Distribution d;
            if (v.getValueType() == VariableValueType.CONTINUOUS) {
                d = new CLGaussian(context);
            } else {
                d = new Table(context);
            }
            inference.getQueryDistributions().add(d);
        }

        Table hypKnown = new Table(hypothesis);
        // The hypothesis prior is queried once and then removed, so later queries with the
        // hypothesis fixed leave hypKnown holding the prior.
        QueryDistribution hypKnownDistribution = inference.getQueryDistributions().add(hypKnown);

        inference.query(queryOptions, queryOutput);

        inference.getQueryDistributions().remove(hypKnownDistribution);

        double hypEntropy = InformationMeasures.entropy(hypKnown, null, options.getLogarithmBase() == LogarithmBase.TWO);

        ValueOfInformationTestOutput[] testOutputs = new ValueOfInformationTestOutput[testVariables.size()];

        // Zero entropy means one hypothesis state is already certain.
        if (hypEntropy <= 0) {
            // Hypothesis already gives a definite result, test variable mutual information must be 0
            fillZeroOutputs(testVariables, ValueOfInformationKind.MUTUAL_INFORMATION, testOutputs);
        } else {
            Distribution[] inferenceDistributions = new Distribution[testVariables.size()];

            for (int i = 0; i < testVariables.size(); i++) {
                // Copies are needed because each later query overwrites the registered
                // distributions.
                inferenceDistributions[i] = inference.getQueryDistributions().get(i).getDistribution().copy();
            }

            // We will need distributions for every p(e | A(i))
            Distribution[][] testGivenAs = new Distribution[hypVar.getStates().size()][];

            // Hypothesis states with zero prior leave a null row; the ap == 0 branch below never
            // reads those rows.
            for (int i = 0; i < hypVar.getStates().size(); i++) {
                double hp = hypKnown.get(i);
                if (hp != 0) {
                    testGivenAs[i] = new Distribution[testVariables.size()];
                    inference.getEvidence().setState(hypVar, i, hypothesis.getTime());
                    inference.query(queryOptions, queryOutput);
                    for (int j = 0; j < testVariables.size(); j++) {
                        testGivenAs[i][j] = inference.getQueryDistributions().get(j).getDistribution().copy();
                    }
                }
            }

            // A single table is reused for every test state of every test; each entry is
            // overwritten before the entropy is taken.
            Table aKnown = new Table(hypothesis);
            for (int i = 0; i < testVariables.size(); i++) {

                VariableContext testContext = testVariables.get(i);
                Variable test = testContext.getVariable();
                double testStat = 0;
                if (test.getValueType() == VariableValueType.CONTINUOUS) {
                    throw new UnsupportedOperationException("Not supported for continuous test variables.");
                } else {
                    for (int j = 0; j < test.getStates().size(); j++) {

                        // Bayes' rule gives P(a_k|c_j) = P(c_j|a_k)P(a_k)/P(c_j). Example: prior
                        // [0.5, 0.5], P(c|a0) = 0.8, P(c|a1) = 0.2 and P(c) = 0.5 give the
                        // posterior [0.8, 0.2].
                        for (int k = 0; k < hypVar.getStates().size(); k++) {
                            double ap = hypKnown.get(k);
                            double cp = inferenceDistributions[i].getTable().get(j);
                            // Testing cp first avoids dividing by zero; such a state also adds
                            // nothing, because its term is weighted by cp.
                            if (cp == 0) { // we know c
                                aKnown.set(k, 0);
                            } else if (ap == 0) {
                                aKnown.set(k, 0);
                            } else {
                                double caCombined = testGivenAs[k][i].getTable().get(j); // we know c and a
                                aKnown.set(k, caCombined * ap / cp);
                            }
                        }

                        // Example: posterior [0.8, 0.2] in natural log has entropy of about 0.500.
                        double h = Entropy.calculate(aKnown, options.getLogarithmBase());

                        double addStat = hypEntropy - h;

                        // Example: a uniform binary hypothesis (H = 0.693) and two equally likely
                        // test states with posteriors [0.8, 0.2] and [0.2, 0.8] give 0.5(0.193) +
                        // 0.5(0.193) = 0.193.
                        testStat += inferenceDistributions[i].getTable().get(j) * addStat;
                    }

                    // We must clamp
                    testStat = clamp(hypEntropy, testStat);

                    // The fraction of hypothesis entropy removed, from 0 to 1 after clamping; for
                    // the example above, 0.193 / 0.693 is about 0.278.
                    double improve = safeRatio(hypEntropy, testStat);

                    testOutputs[i] = new ValueOfInformationTestOutput(testContext, testStat, ValueOfInformationKind.MUTUAL_INFORMATION, improve);
                }
            }
        }

        return new ValueOfInformationOutput(hypEntropy, Arrays.asList(testOutputs));
    }

    /**
     * The denominator comes first; a zero denominator yields 0 rather than infinity or NaN.
     */
    private static double safeRatio(double denominator, double value) {
        if (denominator == 0) {
            return 0;
        } else {
            return value / denominator;
        }
    }

    /**
     * The upper bound is applied before the lower one, so a negative max yields 0. Example:
     * clamp(0.69, 0.72) is 0.69, and clamp(0.69, -1e-12) is 0.
     */
    private static double clamp(double max, double value) {
        if (value > max) {
            value = max;
        }
        if (value < 0) {
            value = 0;
        }
        return value;
    }

}
