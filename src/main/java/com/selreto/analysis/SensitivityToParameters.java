/*
 * Measures how a query probability responds to one or two discrete probability-table entries by
 * re-running inference on a private copy of the network with those entries perturbed.
 * computeSensitivities maps each parameter from the caller's network onto the copy and enumerates
 * every combination of keeping or shrinking each parameter. It rewrites the affected tables
 * through redistributeTable so each parent row keeps its sum, and records two log-likelihoods per
 * combination, without and with the hypothesis state as evidence. oneWay and twoWay turn those
 * records into square linear systems, solve them with solveLeastSquares and wrap the coefficients
 * in function objects. The copy, engine and flags live in a cache built lazily by initCache and
 * dropped by invalidate; each combination mutates the copy's tables and restores them in a finally
 * block.
 */
package com.selreto.analysis;

import com.selreto.Distribution;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.NoisyType;
import com.selreto.State;
import com.selreto.Table;
import com.selreto.TableAccessor;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableKind;
import com.selreto.VariableValueType;
import com.selreto.inference.Evidence;
import com.selreto.inference.EvidenceType;
import com.selreto.inference.InconsistentEvidenceException;
import com.selreto.inference.InferenceFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Calculates the sensitivity of the probability of a hypothesis, given evidence, to one or two discrete parameters.
 * <p/>
 * The parameters are perturbed, the network is queried for each combination, and the coefficients of the
 * sensitivity function are solved from the results.
 * <p/>
 * When a parameter value is changed, the other values for the same parent states are updated proportionally,
 * so that they still sum to one.
 */
public final class SensitivityToParameters {
    /**
     * The caller's network is only read; all perturbation happens on cache.network.
     */
    private Network network;
    /** Held here, as the network holds its monitors only weakly. */
    private SensitivityInvalidator networkMonitor;
    private InferenceFactory factory;
    /**
     * Null after invalidate and rebuilt on the next computeSensitivities call.
     */
    private QueryContext cache;

    /**
     * Creates a new <see cref="SensitivityToParameters"/> from the supplied network, using the supplied factory to create inference engines.
     *
     * @param network The network to perform sensitivity analysis on.
     * @param factory The factory from which to create inference engines.
     * @throws NullPointerException     If <em>network</em> or <em>factory</em> is null.
     */
    public SensitivityToParameters(Network network, InferenceFactory factory) {
        if (network == null) {
            throw new NullPointerException("network");
        }


        if (factory == null) {
            throw new NullPointerException("factory");
        }


        this.network = network;
        this.factory = factory;

        // The invalidator receives this instance and the network.
        this.networkMonitor = new SensitivityInvalidator(this.network, this);

        this.initCache();
    }

    /**
     * Clears the internally cached data.
     */
    final void invalidate() {
        // Only drops the reference; the next initCache rebuilds the copied network, the maps and
        // the inference engine from the current state of network.
        cache = null;
    }

    /**
     * Populates the internal data required to perform analysis.
     */
    private void initCache() {
        // An existing cache is reused as is; only invalidate forces a rebuild.
        if (cache != null) {
            return;
        }

        cache = new QueryContext();

        cache.network = network.copy();

        cache.variableMap = new HashMap<Variable, Variable>();
        cache.reverseVariableMap = new HashMap<Variable, Variable>();

        cache.hasTemporalNodes = false;
        cache.hasNonProbabilityVariables = false;
        cache.hasNoisyNodes = false;

        // Variables are matched to their copies by name, and both directions are stored. The three
        // flags record network features that computeSensitivities later rejects: non-probability
        // variables, non-contemporal nodes and noisy nodes.
        for (Variable v : network.getVariables()) {
            Variable copy = cache.network.getVariables().get(v.getName(), true);
            cache.variableMap.put(v, copy);

            cache.reverseVariableMap.put(copy, v);

            if (v.getKind() != VariableKind.PROBABILITY) {
                cache.hasNonProbabilityVariables = true;
            }

            if (v.getNode().getTemporalType() != TemporalType.CONTEMPORAL) {
                cache.hasTemporalNodes = true;
            }

            if (v.getNode().getDistributionOptions().getNoisyType() != NoisyType.NONE) {
                cache.hasNoisyNodes = true;
            }
        }

        cache.inference = factory.createInferenceEngine(cache.network);
        cache.options = factory.createQueryOptions();
        cache.output = factory.createQueryOutput();

        // computeSensitivities reads getLogLikelihood after every query, and this option enables
        // it.
        cache.options.setLogLikelihood(true);
    }

    /**
     * Calculates the parameter sensitivities of the supplied evidence (<em>e</em>) and hypothesis (<em>h</em>) to a single
     * parameter reference (<em>x</em>), returning a function object.
     * <p/>
     * The function will relate a particular discrete parameter <em>x</em> to the probability <em>p(h | e)</em> via the function <em>f(x) = (jx + k) / (lx + m)</em>.
     *
     * @param evidence      The evidence.
     * @param hypothesis    The hypothesis.
     * @param parameter     The parameter being investigated.
     * @return The function object.
     */
    public SensitivityFunctionOneWay oneWay(Evidence evidence, State hypothesis, ParameterReference parameter) {
        if (parameter == null) {
            throw new NullPointerException("parameter");
        }

        // The one-element list means each record carries exactly one parameter value.
        SampleSet sampleSet = computeSensitivities(this.network, evidence, hypothesis, Arrays.asList(parameter));

        List<WeightedSample> records = sampleSet.records;
        double[] originalValues = sampleSet.totals;

        // Exactly two records are expected, one per keep-or-shrink choice; any other count throws.
        if (records.size() != 2) {
            throw new IllegalStateException();
        }

        List<LogWeightedValues> numeratorRecords = new ArrayList<LogWeightedValues>();
        List<LogWeightedValues> denominatorRecords = new ArrayList<LogWeightedValues>();

        for (int i = 0; i < records.size(); ++i) {
            // y = A x + b

            WeightedSample record = records.get(i);
            if (record.values.length != 1) {
                throw new IllegalStateException();
            }

            double pX = record.values[0];

            // pE and pEH are exponentiated from each record's logValue and weight. The row [x, 1]
            // is paired once with pEH and once with pE, which gives two 2x2 systems, each in a
            // slope and an intercept.
            double pE = Math.exp(record.logValue);
            double pEH = Math.exp(record.weight);

            numeratorRecords.add(new LogWeightedValues(new double[]{pX, 1}, pEH));
            denominatorRecords.add(new LogWeightedValues(new double[]{pX, 1}, pE));
        }

        double[] numeratorCoefficients = solveLeastSquares(numeratorRecords);
        double[] denominatorCoefficients = solveLeastSquares(denominatorRecords);

        // originalValues holds the original parameter values from computeSensitivities, so
        // parameterValue is the unperturbed table entry. The first solved pair becomes alpha and
        // beta, and the second becomes gamma and delta.
        return new SensitivityFunctionOneWay(originalValues[0], numeratorCoefficients[0], numeratorCoefficients[1], denominatorCoefficients[0], denominatorCoefficients[1]);
    }

    /**
     * Calculates the parameter sensitivities of the supplied evidence (<em>e</em>) and hypothesis (<em>h</em>) at the two parameter points
     * (<em>x1</em> and <em>x2</em>), returning a function object.
     * <p/>
     * The function will relate two discrete parameters <em>x1</em> and <em>x2</em> to the probability <em>p(h | e)</em> via the function <em>f(x1, x2) = (jxy + kx + ly + m) / (nxy + ox + py + q)</em>.
     *
     * @param evidence      The evidence.
     * @param hypothesis    The hypothesis.
     * @param parameter1    The first parameter being investigated (x1).
     * @param parameter2    The second parameter being investigated (x2).
     * @return The function object.
     */
    public SensitivityFunctionTwoWay twoWay(Evidence evidence, State hypothesis, ParameterReference parameter1, ParameterReference parameter2) {
        if (parameter1 == null) {
            throw new NullPointerException("parameter1");
        }

        if (parameter2 == null) {
            throw new NullPointerException("parameter2");
        }

        List<ParameterReference> parameters = Arrays.asList(parameter1, parameter2);

        SampleSet sampleSet = computeSensitivities(this.network, evidence, hypothesis, parameters);

        List<WeightedSample> records = sampleSet.records;
        double[] originalValues = sampleSet.totals;

        // Four records are expected, one per keep-or-shrink choice for each of the two parameters.
        if (records.size() != 4) {
            throw new IllegalStateException();
        }

        List<LogWeightedValues> numeratorRecords = new ArrayList<LogWeightedValues>();
        List<LogWeightedValues> denominatorRecords = new ArrayList<LogWeightedValues>();

        for (int i = 0; i < records.size(); ++i) {
            // y = A x + b

            WeightedSample record = records.get(i);

            if (record.values.length != 2) {
                throw new IllegalStateException();
            }

            double pX1 = record.values[0];
            double pX2 = record.values[1];

            double pE = Math.exp(record.logValue);
            double pEH = Math.exp(record.weight);

            // Each row is [x1·x2, x1, x2, 1], matching the bilinear form of
            // SensitivityFunctionTwoWay, so four records give a 4x4 system per side. x1 and x2 are
            // the values read back after perturbation.
            numeratorRecords.add(new LogWeightedValues(new double[]{pX1 * pX2, pX1, pX2, 1}, pEH));
            denominatorRecords.add(new LogWeightedValues(new double[]{pX1 * pX2, pX1, pX2, 1}, pE));
        }

        double[] numeratorCoefficients = solveLeastSquares(numeratorRecords);
        double[] denominatorCoefficients = solveLeastSquares(denominatorRecords);

        return new SensitivityFunctionTwoWay(originalValues[0], originalValues[1],
                numeratorCoefficients[0], numeratorCoefficients[1], numeratorCoefficients[2], numeratorCoefficients[3],
                denominatorCoefficients[0], denominatorCoefficients[1], denominatorCoefficients[2], denominatorCoefficients[3]);
    }

    /**
     * Solves an exactly determined square system: each record must carry as many values as there
     * are records. The values form the rows of a, and the weights form the single right-hand
     * column b. Example: rows [0.6, 1] → 0.12 and [0.3, 1] → 0.09 give slope 0.1 and intercept
     * 0.06. Two records with identical values make the matrix singular.
     */
    private static double[] solveLeastSquares(List<LogWeightedValues> list) {
        double[][] a = new double[list.size()][];
        double[][] b = new double[list.size()][];

        for (int j = 0; j < list.size(); ++j) {
            a[j] = new double[list.size()];
            b[j] = new double[1];

            LogWeightedValues record = list.get(j);

            if (record.values.length != list.size()) {
                throw new IllegalStateException();
            }

            for (int i = 0; i < record.values.length; ++i) {
                a[j][i] = record.values[i];

                // The right-hand side is the record's weight, which oneWay and twoWay pass already
                // exponentiated.
                b[j][0] = record.logWeight;
            }
        }

        LUDecomposition lu = new LUDecomposition(a);

        double[][] x = lu.solve(b);

        // b has a single column, so the solution must have one too.
        if (x[0].length != 1) {
            throw new IllegalStateException();
        }

        double[] result = new double[list.size()];

        for (int i = 0; i < result.length; ++i) {
            result[i] = x[i][0];
        }

        return result;
    }

    /**
     * Validates the query, maps evidence, hypothesis and parameters onto the cached copy, then
     * runs two queries per combination of perturbations. Returns one WeightedSample per
     * combination, with the original parameter values as totals.
     */
    private SampleSet computeSensitivities(Network network, Evidence evidence, State hypothesis, List<ParameterReference> parameters) {
        if (network == null) {
            throw new NullPointerException("network");
        }

        if (hypothesis == null) {
            throw new NullPointerException("hypothesis");
        }

        if (hypothesis.getVariable() == null) {
            throw new IllegalArgumentException("hypothesis does not belong to a variable");
        }

        if (hypothesis.getVariable().getValueType() == VariableValueType.CONTINUOUS) {
            throw new IllegalArgumentException("hypothesis cannot be a continuous state");
        }

        if (parameters == null) {
            throw new NullPointerException("parameters");
        }

        // Refused because the hypothesis variable is cleared and then set as evidence for every
        // combination.
        if (evidence.getEvidenceType(hypothesis.getVariable()) != EvidenceType.NONE) {
            throw new IllegalArgumentException("Evidence cannot be set on the hypothesis variable");
        }

        initCache();

        // These checks follow initCache because the flags are computed there from the whole
        // network, not only from the variables involved.
        if (cache.hasTemporalNodes) {
            throw new UnsupportedOperationException("Sensitivity to parameters not currently supported for temporal networks");
        }

        if (cache.hasNonProbabilityVariables) {
            throw new UnsupportedOperationException("Sensitivity to parameters not supported for decision graphs");
        }

        if (cache.hasNoisyNodes) {
            throw new UnsupportedOperationException("Sensitivity to parameters not currently supported for noisy nodes");
        }

        final State hypothesisState = cache.variableMap.get(hypothesis.getVariable()).getStates().get(hypothesis.getName(), true);

        // The caller's evidence is copied into the engine's evidence through the variable map.
        // Later steps only clear and set the hypothesis variable, so the rest stays fixed across
        // combinations.
        InformationMeasures.copyEvidence(evidence, cache.inference.getEvidence(), evidence.getNetwork().getVariables(), cache.variableMap, null);

        final double[] originalValues = new double[parameters.size()];
        final ParameterReference[] references = new ParameterReference[parameters.size()];
        final Distribution[] originalDistributions = new Distribution[parameters.size()];

        for (int i = 0; i < parameters.size(); ++i) {
            ParameterReference parameter = parameters.get(i);

            // Each reference is rebuilt against the copy: the node, the related node of the
            // distribution key and the states are all looked up by name.
            Node node = cache.network.getNodes().get(parameter.getNode().getName(), true);

            NodeDistributionKey key = new NodeDistributionKey(parameter.getKey().getOrder(),
                    parameter.getKey().getRelatedNode() == null ? null : cache.network.getNodes().get(parameter.getKey().getRelatedNode().getName(), true));

            State[] states = new State[parameter.getStates().length];

            for (int j = 0; j < parameter.getStates().length; ++j) {
                State state = parameter.getStates()[j];

                states[j] = cache.variableMap.get(state.getVariable()).getStates().get(state.getName(), true);
            }

            Distribution d = node.getDistributions().get(key);

            if (d == null) {
                throw new IllegalStateException(String.format("Parameter reference refers to a distribution which is null on node [%s]", parameter.getNode().getName()));
            }

            originalDistributions[i] = d;

            // The current table entry at the given states, kept as the unperturbed value.
            double p = d.getTable().get(states);

            // A value of 1 would make redistributeTable divide the other cells by 1 minus the old
            // value, which is 0. A value of 0 cannot be shrunk to a different point.
            if (p == 0 || p == 1) {
                throw new UnsupportedOperationException("Sensitivity to parameters does not support parameters with extreme values of 0 or 1");
            }

            references[i] = new ParameterReference(node, key, states);

            originalValues[i] = p;
        }

        // Two levels per parameter: 0 leaves it unchanged, 1 shrinks it.
        int[] parameterLevels = new int[parameters.size()];
        for (int i = 0; i < parameterLevels.length; ++i) {
            parameterLevels[i] = 2;
        }

        CombinationOptions options = new CombinationOptions();
        options.setEnumerateMissing(false);

        final SampleSet result = new SampleSet();

        // totals shares the originalValues array; oneWay and twoWay read it as the unperturbed
        // parameter values.
        result.totals = originalValues;

        Combinations.enumerate(parameterLevels, new CombinationAction() {
            @Override
            public void execute(Integer[] values) {
                Double[] newValue = new Double[references.length];
                boolean[] isPerturbed = new boolean[references.length];

                for (int i = 0; i < newValue.length; ++i) {
                    boolean perturbed = values[i] == 1;

                    if (perturbed) {
                        // Each parameter gets its own divisor, i + 2: the first is halved and the
                        // second divided by three, so 0.6 becomes 0.3 or 0.2. A result that
                        // underflows to 0 is refused.
                        int d = i + 2;

                        newValue[i] = originalValues[i] / d;

                        if (newValue[i] == 0) {
                            throw new IllegalStateException(String.format("Parameter value being analysed [%f] is too small", originalValues[i]));
                        }

                    } else {
                        newValue[i] = null;
                    }

                    isPerturbed[i] = perturbed;
                }

                try {
                    //store our new values grouped by table
                    {
                        // Perturbed parameters are grouped by the Table they live in, so each
                        // table is copied and rewritten once, even when both parameters share a
                        // row.
                        Map<Table, List<ParameterReference>> tableMap = new HashMap<Table, List<ParameterReference>>();
                        Map<ParameterReference, Double> valueMap = new HashMap<ParameterReference, Double>();

                        for (int i = 0; i < references.length; ++i) {
                            ParameterReference parameter = references[i];

                            Distribution d = parameter.getNode().getDistributions().get(parameter.getKey());
                            if (d == null) {
                                throw new IllegalStateException(String.format("Parameter reference refers to a distribution which is null on node [%s]", parameter.getNode().getName()));
                            }

                            if (newValue[i] != null) {
                                valueMap.put(parameter, newValue[i]);

                                List<ParameterReference> list;

                                Table t = d.getTable();

                                if ((list = tableMap.get(t)) == null) {
                                    list = new ArrayList<ParameterReference>();
                                    tableMap.put(t, list);
                                }

                                list.add(parameter);
                            }
                        }

                        for (Map.Entry<Table, List<ParameterReference>> item : tableMap.entrySet()) {
                            List<ParameterReference> parameterList = item.getValue();

                            ParameterReference parameter = parameterList.get(0);

                            // A copy of the distribution is edited and then installed, leaving
                            // originalDistributions intact for the restore in finally.
                            Table newTable = parameter.getNode().getDistributions().get(parameter.getKey()).copy().getTable();

                            redistributeTable(newTable, parameterList, valueMap);

                            parameter.getNode().getDistributions().set(parameter.getKey(), newTable);
                        }
                    }

                    // Values are read back after redistribution rather than taken from newValue.
                    // An unperturbed parameter in the same row as a perturbed one is rescaled, and
                    // a row with every state updated is renormalised.
                    double[] rowParameterValues = new double[newValue.length];

                    for (int i = 0; i < references.length; ++i) {
                        ParameterReference parameter = references[i];

                        rowParameterValues[i] = parameter.getNode().getDistributions().get(parameter.getKey()).getTable().get(parameter.getStates());
                    }

                    // The first query, with the hypothesis cleared, gives logEvidence. The second,
                    // with the hypothesis state set, gives logEvidenceAndHypothesis. Both run on
                    // the same perturbed tables.
                    cache.inference.getEvidence().clear(hypothesisState.getVariable());

                    try {
                        cache.inference.query(cache.options, cache.output);

                    } catch (InconsistentEvidenceException ex) {
                        // This execute declares no checked exceptions, so the inconsistency is
                        // wrapped unchecked.
                        throw new RuntimeException(ex);
                    }

                    double logEvidence = cache.output.getLogLikelihood();

                    cache.inference.getEvidence().setState(hypothesisState);

                    try {
                        cache.inference.query(cache.options, cache.output);

                    } catch (InconsistentEvidenceException ex) {
                        throw new RuntimeException(ex);
                    }

                    double logEvidenceAndHypothesis = cache.output.getLogLikelihood();

                    result.records.add(new WeightedSample(rowParameterValues, isPerturbed, logEvidenceAndHypothesis, logEvidence));
                } finally {
                    // Every referenced distribution is restored after each combination, even on
                    // failure, so each combination starts from the original tables.
                    for (int i = 0; i < references.length; ++i) {
                        ParameterReference parameter = references[i];

                        parameter.getNode().getDistributions().set(parameter.getKey(), originalDistributions[i]);
                    }
                }
            }
        }, options);

        return result;
    }

    /**
     * Sets the cells named by parameterList to their values in valueMap and rescales the other
     * cells of the same parent row so the row keeps its total. Cells are addressed in a dest
     * ordering that puts tail variables before head variables. The loop below treats the headSize
     * cells of one parent row as consecutive indices in that ordering.
     */
    private static void redistributeTable(Table newTable, List<ParameterReference> parameterList, Map<ParameterReference, Double> valueMap) {
        List<VariableContext> tailVariables = new ArrayList<VariableContext>();
        List<VariableContext> headVariables = new ArrayList<VariableContext>();

        // Length of one parent row, the product of the head state counts; a single head with 3
        // states gives 3.
        int headSize = 1;

        for (VariableContext c : newTable.getSortedVariables()) {
            if (c.isHead()) {
                headVariables.add(c);
                headSize *= c.getVariable().getStates().size();

            } else {
                tailVariables.add(c);
            }
        }

        List<VariableContext> destVariables = new ArrayList<VariableContext>();
        destVariables.addAll(tailVariables);
        destVariables.addAll(headVariables);

        int[] indexMap = new int[destVariables.size()];

        for (int i = 0; i < destVariables.size(); ++i) {
            VariableContext v = destVariables.get(i);

            // Position in sorted order of each dest variable, used to reorder a state vector from
            // sorted order to dest order.
            indexMap[i] = newTable.getSortedVariables().indexOf(v, false);
        }

        TableAccessor destAccessor = new TableAccessor(newTable, destVariables);
        TableAccessor srcAccessor = new TableAccessor(newTable, newTable.getSortedVariables());

        int[] statesSrc = new int[newTable.getSortedVariables().size()];
        int[] statesDest = new int[newTable.getSortedVariables().size()];

        Map<Integer, List<ParameterTerm>> rowMap = new HashMap<Integer, List<ParameterTerm>>();

        for (int i = 0; i < parameterList.size(); ++i) {
            ParameterReference parameterReference = parameterList.get(i);

            int srcIndex = newTable.getSortedIndex(parameterReference.getStates());

            srcAccessor.getStates(srcIndex, statesSrc);

            // The table is not yet modified, so this is the cell's current value; the perturbed
            // value comes from valueMap.
            double oldValue = newTable.get(srcIndex);

            for (int j = 0; j < indexMap.length; ++j) {
                statesDest[j] = statesSrc[indexMap[j]];
            }

            int destIndex = destAccessor.getRow(statesDest);

            // states must match up to number of tail states in table

            for (int j = tailVariables.size(); j < statesSrc.length; ++j) {
                statesDest[j] = 0;
            }

            // Zeroing the head states gives the first cell of the parameter's parent row, which
            // keys the grouping in rowMap.
            int destHeadIndex = destAccessor.getRow(statesDest);

            ParameterTerm oldTerm = new ParameterTerm(destIndex, destHeadIndex, oldValue, parameterReference);

            List<ParameterTerm> list;
            if ((list = rowMap.get(destHeadIndex)) == null) {
                list = new ArrayList<ParameterTerm>();
                rowMap.put(destHeadIndex, list);
            }

            list.add(oldTerm);
        }

        for (Map.Entry<Integer, List<ParameterTerm>> item : rowMap.entrySet()) {
            int currentIndex = item.getKey();
            List<ParameterTerm> currentList = item.getValue();

            Map<Integer, ParameterTerm> rowTerms = new HashMap<Integer, ParameterTerm>();

            double newTotal = 0.0d;
            double oldTotal = 0.0d;

            for (ParameterTerm oldTerm : currentList) {
                // Two references to the same cell would be applied twice, so they are refused.
                if (rowTerms.containsKey(oldTerm.index)) {
                    throw new IllegalArgumentException("Duplicate reference to a parameter detected");
                }

                rowTerms.put(oldTerm.index, oldTerm);

                newTotal += valueMap.get(oldTerm.reference);
                oldTotal += oldTerm.value;
            }

            // scale is 1 minus the old sum of the updated cells, and totalScale is 1 minus their
            // new sum; unmodified cells are multiplied by totalScale / scale. Example: row [0.6,
            // 0.3, 0.1] with 0.6 set to 0.3 gives scale 0.4 and totalScale 0.7, so 0.3 and 0.1
            // become 0.525 and 0.175 and the row sums to 1 again.
            double scale = 1 - oldTotal;
            double totalScale = 1 - newTotal;

            double scale2 = 1;

            // With every cell of the row updated there is nothing left to rescale, so the new
            // values are divided by their sum instead; new values 0.3 and 0.2 become 0.6 and 0.4.
            if (headSize == rowTerms.size()) {
                // updating every state case - simple scale
                scale2 = newTotal;
            }

            // for each value apply the change

            for (int i = 0; i < headSize; ++i) {
                // Maps the dest index back to the table's own index for get and set.
                int k = destAccessor.getTableIndex(currentIndex);

                ParameterTerm op;
                if ((op = rowTerms.get(currentIndex)) != null) {
                    // set new value

                    newTable.set(k, valueMap.get(op.reference) / scale2);

                } else {
                    // proportionally update unmodified value

                    newTable.set(k, newTable.get(k) * totalScale / scale);
                }

                // Steps through the parent row, which currentIndex entered at its first cell.
                currentIndex += 1;
            }
        }
    }

}
