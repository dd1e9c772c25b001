/*
 * Measures how strongly a target state is linked to each test variable, by comparing each test
 * variable's distribution when the target holds with its distribution otherwise and with its
 * marginal. The exact path, calculate(State, ...), runs two inference queries on one engine. The
 * first gets marginals under the caller's evidence. The second fixes the target state and reads
 * divergence, difference and lift comparisons. The sampled path, calculate(Variable, ...) through
 * sampleOutputs, draws weighted samples and builds the same figures from accumulated counts, once
 * per target state or interval. In both paths createStateOutput turns per-state probabilities into
 * cells, which are grouped into AutoInsightVariableOutput columns inside an AutoInsightOutput.
 */
package com.selreto.analysis;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.Interval;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.State;
import com.selreto.StateCollection;
import com.selreto.StateValueType;
import com.selreto.Table;
import com.selreto.TemporalType;
import com.selreto.ValidationOptions;
import com.selreto.Variable;
import com.selreto.VariableKind;
import com.selreto.VariableValueType;
import com.selreto.data.sampling.DataSampler;
import com.selreto.data.sampling.DataSamplingOptions;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;
import com.selreto.inference.EvidenceType;
import com.selreto.inference.InconsistentEvidenceException;
import com.selreto.inference.Inference;
import com.selreto.inference.InferenceFactory;
import com.selreto.inference.QueryComparison;
import com.selreto.inference.QueryDistance;
import com.selreto.inference.QueryDistribution;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;
import com.selreto.statistics.JensenShannon;
import com.selreto.statistics.KullbackLeibler;
import com.selreto.statistics.LogarithmBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Provides methods for AutoInsight analysis.
 */
public final class AutoInsight
{
    /**
     * The class holds only static methods, so it is never instantiated.
     */
    private AutoInsight() {
    }

    /**
     * Calculates a single AutoInsight for the supplied target state, using exact inference.
     *
     * @param target The target state to calculate insights for.
     * @param testVariables The set of additional variables to test in context of target.
     * @param factory Specifies the inference algorithm to use for calculation.
     * @return A {@link AutoInsightOutput} containing the outputs.
     * @throws com.selreto.inference.InconsistentEvidenceException Evidence is not internally consistent.
     * @throws NullPointerException factory is null.
     */
    public static AutoInsightOutput calculate(State target, List<Variable> testVariables, InferenceFactory factory) throws InconsistentEvidenceException
    {
        // Passing null evidence means the queries run with no evidence beyond the target itself.
        return calculate(target, testVariables, factory, null);
    }

    /**
     * Calculates a single AutoInsight for the supplied target state, using exact inference.
     *
     * @param target The target state to calculate insights for.
     * @param testVariables The set of additional variables to test in context of target.
     * @param factory Specifies the inference algorithm to use for calculation.
     * @return A {@link AutoInsightOutput} containing the outputs.
     * @throws com.selreto.inference.InconsistentEvidenceException Evidence is not internally consistent.
     */
    public static AutoInsightOutput calculate(State target, List<Variable> testVariables, InferenceFactory factory, Evidence evidence) throws InconsistentEvidenceException
    {
        // setInferenceFactory would also reject null, but with the message "value". Checking here
        // reports the argument's own name instead.
        if (factory == null) {
            throw new NullPointerException("factory");
        }

        // Fresh options leave K-L and J-S divergence at NONE, so outputs from this overload carry
        // null divergences.
        AutoInsightOptions options = new AutoInsightOptions();
        options.setInferenceFactory(factory);

        return calculate(target, testVariables, evidence, options);
    }

    /**
     * Calculates multiple AutoInsight values for the specified continuous target,
     * using the sampled method.
     */
    public static AutoInsightOutput[] calculate(Variable continuousTarget, List<Interval<Double>> targetIntervals, List<Variable> testVariables, com.selreto.inference.Evidence evidence, AutoInsightOptions options) throws com.selreto.inference.InconsistentEvidenceException {
        if (continuousTarget == null) {
            throw new NullPointerException("continuousTarget");
        }
        // The sampled path is reached only for continuous targets. Discrete targets go through the
        // exact overload instead.
        if (continuousTarget.getValueType() != VariableValueType.CONTINUOUS) {
            throw new IllegalArgumentException("This method overload only supports continuous variables.  Use a different overload");
        }

        return sampleOutputs(continuousTarget, targetIntervals, testVariables, evidence, options);
    }

    /**
     * Draws sampleCount weighted samples under the evidence and maps each sample's target value to
     * a state index. For every test variable it accumulates three distributions: a base one from
     * all samples, a "with" one per target state, and a "without" one from samples in other
     * states. After normalising, it derives divergences, lift and difference from each
     * with/without pair. The target prior is the state's share of the total sample weight. For
     * example, weights of 3 and 1 give priors of 0.75 and 0.25.
     */
    private static AutoInsightOutput[] sampleOutputs(final Variable variable, final List<Interval<Double>> targetIntervals, final List<Variable> testVariables, final com.selreto.inference.Evidence _evidence, final AutoInsightOptions options) throws com.selreto.inference.InconsistentEvidenceException {
        //TODO is target needed?
        if (variable == null) {
            throw new NullPointerException("target");
        }
        // This also rejects any evidence already set on the target. Such evidence would pin the
        // sampled target value.
        validateArguments(variable, testVariables, _evidence, options);
        Network network = variable.getNode().getNetwork();

        // The random generator is seeded with this same static value on every call, not a per-call
        // seed.
        int seed = AutoInsightSamplingOptions.seed;
        // A null argument is replaced with empty evidence on the target's network, because
        // DataSampler is always given an evidence object.
        Evidence evidence = _evidence;
        if (evidence == null) {
            evidence = new DefaultEvidence(network);
        }
        DataSampler sampler = new DataSampler(network, evidence);
        DataSamplingOptions samplingOptions = new DataSamplingOptions();
        // A null sample count on the options falls back to the class-wide default.
        int sampleCount = options.getSampling().getSampleCount() != null ? options.getSampling().getSampleCount() : AutoInsightSamplingOptions.defaultSampleCount;

        //We need a discrete variable to store target information.
        //If the target variable is discrete, we just use that variable.
        //Otherwise we create a new discrete variable whose states are the target intervals.

        Variable stateVariable;
        StateCollection states;
        Network hackNetwork;
        // Discrete targets use their own states directly. Continuous targets need a derived
        // discrete variable with one state per interval.
        if (variable.getValueType() == VariableValueType.DISCRETE) {
            stateVariable = variable;
            states = variable.getStates();
            hackNetwork = network;
        } else {
            if (targetIntervals == null) {
                throw new IllegalArgumentException("Intervals must be specified for a continuous target");
            }

            // Each derived state stores its interval as its value. States are named Interval0,
            // Interval1 and so on, in list order, so state index t matches targetIntervals index
            // t.
            stateVariable = new Variable(variable.getName() + "-derived");
            stateVariable.setStateValueType(StateValueType.DOUBLE_INTERVAL);
            for (int t = 0; t < targetIntervals.size(); ++t) {
                State s = new State("Interval" + t);
                //TODO use discretization interface?
                s.setValue(targetIntervals.get(t));
                stateVariable.getStates().add(s);
            }

            states = stateVariable.getStates();
            // The derived variable lives alone in a separate network, validated with null
            // distributions allowed. This lets evidence and a Table be built over it without
            // touching the real network.
            hackNetwork = new Network();
            hackNetwork.getNodes().add(new Node(stateVariable));
            ValidationOptions vo = new ValidationOptions();
            vo.setAllowNullDistributions(true);
            hackNetwork.validate(vo);
        }

        // Arrays are indexed [target state][test variable]. Each Distribution is filled in place
        // through the accumulator created for it at the same index.
        Distribution[][] probabilitiesWithState = new Distribution[states.size()][];
        Distribution[][] probabilitiesWithoutState = new Distribution[states.size()][];
        DistributionAccumulator[][] probabilitiesWithStateAccumulators = new DistributionAccumulator[states.size()][];
        DistributionAccumulator[][] probabilitiesWithoutStateAccumulators = new DistributionAccumulator[states.size()][];
        Distribution[] probBase = new Distribution[testVariables.size()];
        DistributionAccumulator[] probBaseAccumulators = new DistributionAccumulator[testVariables.size()];
        // Accumulates the weighted frequency of each target state. After normalisation it serves
        // as P(target) in createStateOutput.
        Table stateTable = new Table(stateVariable);
        DistributionAccumulator stateTableAccumulator = new DistributionAccumulator(stateTable);

        //Must be the hack network so that the target variable appears discrete
        DefaultEvidence hackEvidence = new DefaultEvidence(hackNetwork);

        for (int si = 0; si < states.size(); ++si) {
            probabilitiesWithStateAccumulators[si] = new DistributionAccumulator[testVariables.size()];
            probabilitiesWithoutStateAccumulators[si] = new DistributionAccumulator[testVariables.size()];
            probabilitiesWithState[si] = new Distribution[testVariables.size()];
            probabilitiesWithoutState[si] = new Distribution[testVariables.size()];

            for (int i = 0; i < testVariables.size(); ++i) {
                Variable testVariable = testVariables.get(i);
                // Comparing a variable with itself would be meaningless, so the target must not
                // appear among the test variables. The check sits in the per-state loop and fails
                // on the first state.
                if (testVariable == variable) {
                    throw new IllegalStateException("Test variables cannot include target variable"); //TODO message
                }

                Distribution d;
                if (testVariable.getValueType() == VariableValueType.CONTINUOUS) {
                    d = new CLGaussian(testVariable);
                } else {
                    d = new Table(testVariable);
                }

                // Separate distribution objects are created for "with" and "without", so the two
                // accumulators never write into the same table.
                probabilitiesWithState[si][i] = d;
                probabilitiesWithStateAccumulators[si][i] = new DistributionAccumulator(d);
                if (testVariable.getValueType() == VariableValueType.CONTINUOUS) {
                    d = new CLGaussian(testVariable);
                } else {
                    d = new Table(testVariable);
                }
                probabilitiesWithoutState[si][i] = d;
                probabilitiesWithoutStateAccumulators[si][i] = new DistributionAccumulator(d);
            }
        }

        // The base distributions receive every kept sample, whatever its target state, so they
        // estimate each test variable's marginal.
        for (int i = 0; i < testVariables.size(); ++i) {
            Variable testVariable = testVariables.get(i);
            Distribution p;
            if (testVariable.getValueType() == VariableValueType.CONTINUOUS) {
                p = new CLGaussian(testVariable);
            } else {
                p = new Table(testVariable);
            }

            probBase[i] = p;
            probBaseAccumulators[i] = new DistributionAccumulator(p);
        }

        double totalWeight = 0;
        double[] stateWeights = new double[states.size()];

        // sampleEvidence is reused. takeSample overwrites its values and weight on each iteration.
        Random r = new Random(seed);
        DefaultEvidence sampleEvidence = new DefaultEvidence(network);
        for (int sampleNumber = 0; sampleNumber < sampleCount; ++sampleNumber) {
            sampler.takeSample(sampleEvidence, r, samplingOptions);
            // For a discrete target the sampled value is a state index, so casting it to int gives
            // targetStateIndex directly.
            double value = sampleEvidence.get(variable);
            double weight = sampleEvidence.getWeight();
            Integer targetStateIndex;
            if (variable.getValueType() == VariableValueType.DISCRETE) {
                targetStateIndex = (int) value;
            } else {
                //TODO linear search
                State foundState = stateVariable.findStateByValue(value);
                // A value covered by none of the intervals is skipped entirely. It adds no weight
                // anywhere, so priors and distributions are relative only to samples that landed
                // in some interval.
                if (foundState == null) {
                    continue; //TODO how to handle?
                }
                targetStateIndex = foundState.getIndex();
            }

            // Clearing first stops the previous sample's state from carrying over. Setting the
            // weight lets the state table count this sample by its weight rather than as one.
            hackEvidence.clear();
            hackEvidence.setWeight(weight);
            hackEvidence.setState(stateVariable.getStates().get(targetStateIndex));
            stateTableAccumulator.accumulate(hackEvidence);

            // These sums feed targetPrior. If every sample were skipped, totalWeight stays 0 and
            // the prior becomes NaN.
            totalWeight += weight;
            stateWeights[targetStateIndex] += weight;

            // Each sample goes to the base accumulator and is then split by target state. With
            // states A, B and C and a sample in B, it is added to with[B], without[A] and
            // without[C].
            for (int i = 0; i < testVariables.size(); ++i) {
                probBaseAccumulators[i].accumulate(sampleEvidence);
                for (int si = 0; si < states.size(); ++si) {
                    if (si == targetStateIndex) {
                        probabilitiesWithStateAccumulators[si][i].accumulate(sampleEvidence);
                    } else {
                        probabilitiesWithoutStateAccumulators[si][i].accumulate(sampleEvidence);
                    }
                }
            }
        }

        AutoInsightOutput[] outputs = new AutoInsightOutput[states.size()];

        for (int i = 0; i < testVariables.size(); ++i) {
            // Base and state-table normalisation happen once, before the per-state loop, because
            // every state reads them.
            probBaseAccumulators[i].normalizeTable(true);
        }
        stateTableAccumulator.normalizeTable(true);

        for (int si = 0; si < states.size(); ++si) {
            State s = states.get(si);

            List<AutoInsightVariableOutput> variableOutputs = new ArrayList<>();

            for (int i = 0; i < testVariables.size(); ++i) {
                Variable testVariable = testVariables.get(i);
                // Each with/without pair is normalised just before use. Divergences, lift and
                // difference below then compare probabilities rather than raw weights.
                probabilitiesWithStateAccumulators[si][i].normalizeTable(true);
                probabilitiesWithoutStateAccumulators[si][i].normalizeTable(true);

                Distribution nwithout = probabilitiesWithoutState[si][i];
                Distribution nwith = probabilitiesWithState[si][i];

                Double kl = null;
                switch (options.getKLDivergence()) {
                    case NONE: {
                        break;
                    }
                    case SIMPLE: {
                        // K-L divergence of the "without" distribution from the "with"
                        // distribution, using the natural logarithm.
                        kl = KullbackLeibler.divergence(nwithout, nwith, LogarithmBase.NATURAL);
                        break;
                    }
                    default:
                        throw new UnsupportedOperationException();
                }

                Double js = null;
                switch (options.getJSDivergence()) {
                    case NONE: {
                        break;
                    }
                    case SIMPLE: {
                        // J-S divergence here also uses the natural logarithm.
                        js = JensenShannon.divergence(nwithout, nwith, LogarithmBase.NATURAL);
                        break;
                    }
                    default:
                        throw new UnsupportedOperationException();
                }

                List<AutoInsightStateOutput> stateOutputs = new ArrayList<>();
                // n1 is the distribution given the target state, and n2 is the marginal. These
                // become the "given target" and base probabilities of each cell.
                Distribution n1 = probabilitiesWithState[si][i];
                Distribution n2 = probBase[i];

                for (int s2 = 0; s2 < testVariable.getStates().size(); ++s2) {
                    Double lift = null;
                    Double diff = null;
                    if (testVariable.getValueType() == VariableValueType.DISCRETE) {
                        //TODO SHORTCUT?
                        double pwithout = probabilitiesWithoutState[si][i].getTable().get(s2);
                        double pwith = probabilitiesWithState[si][i].getTable().get(s2);
                        // Example: pwith 0.3 and pwithout 0.2 give lift 1.5 and difference 0.1.
                        // pwithout of 0 gives Infinity for a positive pwith, or NaN when both are
                        // 0. createStateOutput turns NaN into null.
                        lift = pwith / pwithout;
                        diff = pwith - pwithout;
                    }
                    AutoInsightStateOutput stateOutput = createStateOutput(s, testVariable, testVariable.getStates().get(s2), s2, n2, n1, stateTable, lift, diff);
                    stateOutputs.add(stateOutput);
                }

                AutoInsightVariableOutput variableOutput = new AutoInsightVariableOutput(testVariables.get(i), kl, js, n1,
                        new AutoInsightStateOutputCollection(stateOutputs));
                variableOutputs.add(variableOutput);
            }

            // The weight share of samples that fell in this target state, such as 250 out of 1000
            // giving 0.25.
            double targetPrior = stateWeights[si] / totalWeight;

            AutoInsightVariableOutputCollection columns = new AutoInsightVariableOutputCollection(variableOutputs);
            //TODO what should we pass for target here?
            //TODO continuous values?
            State outState;
            if (variable.getValueType() == VariableValueType.DISCRETE) {
                outState = s;
            } else {
                // A continuous target reports its own single state as the output state, so it must
                // have exactly one. The interval passed alongside tells the outputs apart.
                if (variable.getStates().size() != 1) {
                    //TODO we only support single state variables
                    throw new IllegalStateException();
                }
                outState = variable.getStates().get(0);
            }

            // The interval comes from the derived state's value, letting callers see which target
            // range each output covers.
            Interval c = null;
            if (variable.getValueType() == VariableValueType.CONTINUOUS) {
                if (s.getValue() instanceof Interval) {
                    c = (Interval) s.getValue();
                }
            }
            // Marked approximate because it comes from sampling rather than exact inference.
            AutoInsightOutput output = new AutoInsightOutput(outState, c, targetPrior, true, columns);
            outputs[si] = output;
        }

        return outputs;
    }

    /**
     * Shared checks for both paths, in this order: the target is attached to a node inside a
     * network and is contemporal; testVariables is non-null and non-empty; options is non-null;
     * and no evidence is set on the target. Individual test variables are checked by the callers.
     */
    private static void validateArguments(final Variable target, final List<Variable> testVariables, final com.selreto.inference.Evidence evidence, final AutoInsightOptions options) {
        if (target == null) {
            throw new NullPointerException("target");
        }
        if (target.getNode() == null) {
            throw new IllegalArgumentException("target does not belong to a node");
        }
        Network network = target.getNode().getNetwork();
        if (network == null) {
            throw new NullPointerException("target does not belong to a network");
        }
        if (target.getNode().getTemporalType() != TemporalType.CONTEMPORAL) {
            throw new UnsupportedOperationException("Only supported for non temporal target variables."); //TODO support?
        }

        if (testVariables == null) {
            throw new NullPointerException("testVariables");
        }

        if (testVariables.size() == 0) {
            throw new IllegalArgumentException("No test variables were found.");
        }

        if (options == null) {
            throw new NullPointerException("options");
        }

        // The target must be free of evidence, because each path sets or samples the target
        // itself.
        if (evidence != null && evidence.getEvidenceType(target, null) != EvidenceType.NONE) {
            //This restriction may not be necessary, but it is easier to assume it is not set.
            throw new IllegalStateException("Evidence cannot be set on the target variable.");
        }
    }

    /**
     * Calculates a single AutoInsight value for the specified target state.
     *
     * @param target The target state to calculate insights for.
     * @param testVariables The set of additional variables to test in context of target.
     * @param evidence Evidence used for inference.
     * @param options Options that configure the algorithm's behavior.
     * @return A {@link AutoInsightOutput} containing the outputs.
     * @throws com.selreto.inference.InconsistentEvidenceException Evidence is not internally consistent.
     */
    public static AutoInsightOutput calculate(State target, List<Variable> testVariables, com.selreto.inference.Evidence evidence, AutoInsightOptions options)
            throws com.selreto.inference.InconsistentEvidenceException
    {
        // Runs two queries on one engine. The first gets the target's marginal and each test
        // variable's marginal under the caller's evidence. The second fixes the target state and
        // asks for distance, difference and lift comparisons. The target probability returned is
        // P(target state) from the first query. Each cell combines both queries through
        // createStateOutput.
        if (target == null) {
            throw new NullPointerException("target");
        }
        if (target.getVariable() == null) {
            throw new IllegalArgumentException("target does not belong to a variable");
        }

        validateArguments(target.getVariable(), testVariables, evidence, options);

        // FUNCTION variables are rejected as targets, because the target state is set as evidence
        // below.
        if (target.getVariable().getKind() == VariableKind.FUNCTION) {
            throw new IllegalArgumentException("Target variable cannot have kind [" + VariableKind.FUNCTION + "].");
        }

        if (target.getVariable().getValueType() != VariableValueType.DISCRETE){
            throw new UnsupportedOperationException("Only supported for discrete target variables."); //TODO really?
        }

        Network network = target.getVariable().getNode().getNetwork();

        // The engine, query options and query output all come from the same factory so they match
        // one algorithm. The default factory is RelevanceTreeInferenceFactory.
        Inference engine = options.getInferenceFactory().createInferenceEngine(network);
        QueryOptions qOptions = options.getInferenceFactory().createQueryOptions();
        QueryOutput qOutput = options.getInferenceFactory().createQueryOutput();

        // Base evidence starts empty. The caller's evidence is then copied into both evidence
        // sets, so the first query sees exactly the caller's evidence.
        engine.setBaseEvidence(new DefaultEvidence(network));
        if (evidence != null) {
            engine.getEvidence().copy(evidence);
            engine.getBaseEvidence().copy(evidence);
        }

        // After the first query this holds P(target variable). Its entry at the target index
        // becomes the output's target probability and the prior in createStateOutput.
        Table queryTarget = new Table(target.getVariable());
        engine.getQueryDistributions().add(queryTarget);

        QueryDistribution[] baseQueryDistributions = new QueryDistribution[testVariables.size()];
        // Each test variable must be non-null, attached to a node, distinct from the target,
        // contemporal, in the target's network and not of kind FUNCTION. Any failure stops the
        // call before a query runs.
        for (int i = 0; i < testVariables.size(); ++i) {
            Variable testVariable = testVariables.get(i);
            if (testVariable == null) {
                throw new IllegalArgumentException("test variable is null");
            }
            Node node = testVariable.getNode();
            if (node == null) {
                throw new IllegalArgumentException("test variable does not belong to a node");
            }
            if (testVariable == target.getVariable()) {
                throw new IllegalArgumentException("testVariables cannot include the target");
            }
            if (testVariable.getNode().getTemporalType() != TemporalType.CONTEMPORAL) {
                throw new UnsupportedOperationException("Only supported for non temporal variables."); //TODO support?
            }
            if (testVariable.getNode().getNetwork() != network) {
                throw new IllegalArgumentException("test variable network does not match target network");
            }
            if (testVariable.getKind() == VariableKind.FUNCTION) {
                throw new IllegalArgumentException("test variable cannot have kind [" + VariableKind.FUNCTION + "].");
            }

            Distribution d = createDistribution(testVariable);
            // Handles are kept so the marginals from the first query can be read after the second
            // query has run.
            baseQueryDistributions[i] = engine.getQueryDistributions().add(d);
        }

        engine.query(qOptions, qOutput);
        // Clearing the list means the second query computes only the distributions added below.
        engine.getQueryDistributions().clear();

        // Likelihood 0 for the target state and 1 for every other state. With 3 states and target
        // index 1 this gives [1, 0, 1], so the base evidence excludes the target state while the
        // main evidence fixes it.
        double[] targetStateValidation = new double[target.getVariable().getStates().size()];
        for (int i = 0; i < targetStateValidation.length; ++i) {
            targetStateValidation[i] = target.getVariable().getStates().get(i) == target ? 0 : 1;
        }

        engine.getBaseEvidence().setStates(target.getVariable(), targetStateValidation);
        engine.getEvidence().setState(target.getVariable(), target.getIndex()); //TODO use states here?

        QueryDistribution[] kldQueryDistributions = new QueryDistribution[testVariables.size()];
        QueryDistribution[] liftQueryDistributions = new QueryDistribution[testVariables.size()];
        QueryDistribution[] differenceQueryDistributions = new QueryDistribution[testVariables.size()];
        QueryDistribution[] jsQueryDistributions = new QueryDistribution[testVariables.size()];

        // For each test variable the second query gets up to four distributions. One is plain
        // (NONE), carrying the K-L distance when enabled. One carries the J-S distance only when
        // J-S is enabled. One uses DIFFERENCE and one uses LIFT. A jsQueryDistributions entry
        // stays null when J-S is NONE, and the column construction checks for that.
        for (int i = 0; i < testVariables.size(); ++i) {
            Variable v = testVariables.get(i);

            Distribution d = createDistribution(v);
            QueryDistribution qd = engine.getQueryDistributions().add(d);
            qd.setComparison(QueryComparison.NONE);
            switch (options.getKLDivergence()) {
                case NONE: {
                    break;
                }
                case SIMPLE: {
                    qd.setQueryDistance(QueryDistance.K_L_DIVERGENCE);
                    break;
                }
                default:
                    throw new UnsupportedOperationException();
            }
            switch (options.getJSDivergence()) {
                case NONE: {
                    break;
                }
                case SIMPLE: {
                    QueryDistribution qd2 = engine.getQueryDistributions().add(createDistribution(v));
                    qd2.setComparison(QueryComparison.NONE);
                    qd2.setQueryDistance(QueryDistance.J_S_DIVERGENCE_BITS);
                    jsQueryDistributions[i] = qd2;
                    break;
                }
                default:
                    throw new UnsupportedOperationException();
            }
            kldQueryDistributions[i] = qd;

            QueryDistribution d2 = engine.getQueryDistributions().add(createDistribution(v));
            d2.setComparison(QueryComparison.DIFFERENCE);
            differenceQueryDistributions[i] = d2;

            QueryDistribution d3 = engine.getQueryDistributions().add(createDistribution(v));
            d3.setComparison(QueryComparison.LIFT);
            liftQueryDistributions[i] = d3;
        }

        // Both evidence sets are in place here, so the comparisons are evaluated against them.
        engine.query(qOptions, qOutput);

        //TODO for continuous variables order is not important. choose best ranking.

        AutoInsightVariableOutput[] columns = new AutoInsightVariableOutput[testVariables.size()];
        for (int i = 0; i < testVariables.size(); ++i) {
            Variable v = testVariables.get(i);

            AutoInsightStateOutput[] cells = new AutoInsightStateOutput[v.getStates().size()];
            for (int s = 0; s < v.getStates().size(); ++s) {
                State state = v.getStates().get(s);

                Double lift = null;
                Double diff = null;
                // Lift and difference are read only for discrete test variables. Continuous cells
                // keep them null, and createStateOutput returns all-null values for those
                // variables.
                if (v.getValueType() == VariableValueType.DISCRETE) {
                    lift = liftQueryDistributions[i].getDistribution().getTable().get(s);
                    diff = differenceQueryDistributions[i].getDistribution().getTable().get(s);
                }
                // The base distribution is the first-query marginal, and the distribution is the
                // second-query one given the target state. These yield P(state) and P(state |
                // target) for the cell.
                AutoInsightStateOutput cell = createStateOutput(target, v, state, s, baseQueryDistributions[i].getDistribution(), kldQueryDistributions[i].getDistribution(), queryTarget, lift, diff);
                cells[s] = cell;
            }

            AutoInsightStateOutputCollection pss = new AutoInsightStateOutputCollection(Arrays.asList(cells));
            AutoInsightVariableOutput column = new AutoInsightVariableOutput(testVariables.get(i), kldQueryDistributions[i].getDistance(),
                    jsQueryDistributions[i] == null ? null : jsQueryDistributions[i].getDistance(),
                    kldQueryDistributions[i].getDistribution(), pss);
            columns[i] = column;
        }

        Interval c = null;
        if (target.getVariable().getValueType() == VariableValueType.CONTINUOUS) {
            if (target.getValue() instanceof Interval) {
                c = (Interval) target.getValue();
            }
        }

        // Marked not approximate because it comes from exact inference. The probability is the
        // target state's marginal under the caller's evidence alone.
        return new AutoInsightOutput(target, c, queryTarget.get(target.getIndex()), false, new AutoInsightVariableOutputCollection(Arrays.asList(columns)));
    }

    /**
     * Builds one cell from a test state's marginal (pBase) and its probability given the target
     * (p). Bayes' rule gives P(target | state) = p * P(target) / pBase. Example: p 0.4, P(target)
     * 0.25 and pBase 0.2 give 0.5. When pBase is 0 that value stays null. Any NaN among p,
     * difference and lift becomes null.
     */
    private static AutoInsightStateOutput createStateOutput(State targetState, Variable testVariable, State testVariableState, int testVariableStateIndex, Distribution baseDistribution, Distribution distribution, Distribution queryTarget, Double lift, Double difference) {
        // The index must be the state's own index, or the table lookups below would read another
        // state's probability.
        if (testVariableStateIndex != testVariableState.getIndex()) {
            throw new IllegalStateException();
        }

        if (testVariable.getValueType() == VariableValueType.CONTINUOUS) {
            return new AutoInsightStateOutput(testVariableState, null, null, null, null, null);
        } else {
            // Both callers pass lift and difference for every discrete test variable, so the isNaN
            // checks below are given real values.
            double pBase = baseDistribution.getTable().get(testVariableStateIndex);
            double p = distribution.getTable().get(testVariableStateIndex);

            double pt = Double.NaN;

            Double probabilityTargetGivenThis = null;
            if (pBase > 0) {
                pt = (p * queryTarget.getTable().get(targetState.getIndex()) / pBase);
                probabilityTargetGivenThis = pt;
            }

            return new AutoInsightStateOutput(testVariableState, pBase, Double.isNaN(p) ? (Double) null : p, probabilityTargetGivenThis,
                    Double.isNaN(difference) ? null : difference,
                    Double.isNaN(lift) ? null : lift);
        }
    }

    /**
     * Discrete variables get a Table and continuous ones a CLGaussian. Any other value type throws
     * IllegalStateException.
     */
    private static Distribution createDistribution(Variable v) {
        if (v.getValueType() == VariableValueType.CONTINUOUS) {
            return new CLGaussian(v);
        } else if (v.getValueType() == VariableValueType.DISCRETE) {
            return new Table(v);
        } else {
            throw new IllegalStateException();
        }
    }
}
