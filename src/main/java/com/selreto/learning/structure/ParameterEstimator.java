/*
 * Makes one pass over an evidence reader, accumulating weighted cell counts and Gaussian
 * sufficient statistics, then fits each family and passes a CellResult to a callback.
 * collectDistributions builds a distribution for each family and one DistributionState for each
 * distinct variable-and-time set, so families with identical variables share counts. Each record
 * is copied into per-variable arrays. For every state and time slice, the discrete cell index is
 * computed and the counts, per-cell statistics and optional joint design row are updated; slices
 * with a missing value are skipped. After reading, priors and optional normalisation are applied,
 * and then estimateRow fits every cell before the callback runs.
 */
package com.selreto.learning.structure;

import com.selreto.CLGaussian;
import com.selreto.Cancellation;
import com.selreto.Distribution;
import com.selreto.Network;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableValueType;
import com.selreto.data.DefaultReadOptions;
import com.selreto.data.EvidenceReader;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.inference.DefaultEvidence;
import com.selreto.learning.parameters.DiscretePriorMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;

/**
 * Estimates distribution parameters and sufficient statistics from data.
 */
class ParameterEstimator {

    /**
     * The callback runs once per family index, from 0 upward, after the reader is closed.
     * jointGaussian also builds an expanded, fully continuous gaussian for each continuous state.
     * normalize converts the prior-adjusted counts to probabilities.
     */
    public static void learnParameters(Network network, List<List<VariableContext>> families, EvidenceReaderCommand command, Cancellation cancellation, boolean jointGaussian, boolean normalize, LearningContext context, PairCallback<Integer,CellResult> callback) {

        /*
        The algorithm is as follows:
            read record from data source
            for each table/distribution
                if any of the relevant values for this record are missing, skip it
                update joint statistics for continuous variables
                update bin counts for discrete variables
        for each table/distribution
            add priors
        for each family
            estimate parameters from the sufficient statistics and report the result
        */

        int numFamilies = families.size();

        // Indexed like families; the entries are used only to look up their shared state.
        final Distribution[] familyDistributions = new Distribution[numFamilies];

        // A variable used both with and without a time lands in both sets.
        final HashSet<Variable> contemporal = new HashSet<>();
        final HashSet<Variable> timed = new HashSet<>();

        // The map removes duplicate states by key, and the list keeps the same states in creation
        // order for array iteration.
        final Map<DistributionKey,DistributionState> distributionStateLookup = new HashMap<>();
        final List<DistributionState> distributionStateList = new ArrayList<>();

        // collect list of distributions, variables
        collectDistributions(families, familyDistributions, contemporal, timed, distributionStateLookup, distributionStateList, jointGaussian);

        final Variable[] contemporalVariablesArray = contemporal.toArray(new Variable[contemporal.size()]);
        final Variable[] timedVariablesArray = timed.toArray(new Variable[timed.size()]);

        DefaultEvidence evidence = new DefaultEvidence(network);

        // Indexed by Variable.getIndex(); slots for variables not in any family stay null and are
        // never read.
        Double[] contemporalRecord = new Double[network.getVariables().size()];

        // Holds, per timed variable, its values at times 0 to that variable's own maximum time.
        // The array is rebuilt for every record.
        Double[][] timedRecord = new Double[network.getVariables().size()][];

        int numContemporalVariables = contemporalVariablesArray.length;
        int numTimedVariables = timedVariablesArray.length;
        EvidenceReader reader = null;

        DefaultReadOptions relayOptions = new DefaultReadOptions();

        try {

            // read records, update raw metrics
            reader = command.executeReader();

            DistributionState[] distributionStateArray = distributionStateList.toArray(new DistributionState[distributionStateList.size()]);

            int di, k;
            boolean foundAny = false;
            boolean missing;

            // Each read fills the same evidence object with the next record, and false ends the
            // loop.
            while (reader.read(evidence,relayOptions)) {

                foundAny = true;

                // Cancellation is checked once per record; the finally block still closes the
                // reader.
                if (cancellation != null && cancellation.getCancel()) {
                    throw new CancellationException();
                }

                // read record
                for (k=0;k<numContemporalVariables;k++) {
                    Variable v = contemporalVariablesArray[k];
                    Double val = evidence.get(v);
                    int index = v.getIndex();
                    contemporalRecord[index] = val;
                }

                // A record with no timed evidence is treated as a single slice at time 0.
                Integer maxTime = evidence.getMaxTime();
                if (maxTime==null)
                    maxTime = 0;

                for (k=0;k<numTimedVariables;k++) {
                    Variable v = timedVariablesArray[k];
                    int index = v.getIndex();
                    // A timed variable with no values gets an empty array, so every time lookup
                    // for it falls out of range and counts as missing.
                    Integer vmax = evidence.getMaxTime(v);
                    if (vmax!=null) {
                        timedRecord[index] = new Double[vmax+1];
                        evidence.get(v,timedRecord[index],0,0,vmax+1);
                    }
                    else {
                        timedRecord[index] = new Double[0];
                    }
                }

                // update local metrics
                for (di=0;di<distributionStateArray.length;di++) {

                    DistributionState state = distributionStateArray[di];
                    Distribution distribution = state.distribution;
                    Table stateTable = distribution.getTable();

                    int[] repeats = state.stateRepeats;
                    Integer[] variableIndices = state.variableIndices;

                    double[] design = state.design;

                    int t;
                    // Purely contemporal states are updated once per record. States with a timed
                    // variable are updated once per slice from 0 to maxTime, and each slice is a
                    // separate observation.
                    int stateMaxTime = hasTimed(state) ? maxTime : 0;
                    for (t=0;t<=stateMaxTime;t++) {
                        missing = false;
                        // tableState becomes the flat cell index: the sum of each state index
                        // times its stride. For example, strides {3,1} with states {1,2} give cell
                        // 5.
                        int tableState = 0;

                        // design is reused across slices and records, so it is cleared before each
                        // slice.
                        if (design!=null) {
                            for (k=0;k<design.length;k++) {
                                design[k] = 0;
                            }
                        }

                        for (k=0;k<repeats.length;k++) {
                            Integer variableIndex = variableIndices[k];

                            Double val = null;

                            if (variableIndex!=null) {
                                // contemporal

                                val = contemporalRecord[variableIndex];
                            }
                            else {
                                // A timed variable's time is an offset from slice t. With t=2 and
                                // time -1, index 1 is read; positions outside the recorded range
                                // count as missing.
                                VariableContext vc = stateTable.getSortedVariables().get(k);
                                int offsetTime = t + vc.getTime();
                                Double[] vcValues = timedRecord[vc.getVariable().getIndex()];
                                if (offsetTime
                                        >= 0 && vcValues.length> offsetTime) {
                                    val = vcValues[offsetTime];
                                }
                            }

                            // One missing discrete value skips the whole slice, leaving counts and
                            // statistics untouched.
                            if (val==null) {
                                missing = true;
                                break;
                            }
                            // Discrete values arrive as state indices held in a Double and are
                            // truncated to int.
                            int state_index = (int)val.doubleValue();

                            tableState += state_index*repeats[k];
                            if (design!=null) {
                                // Marks the active state with a 1 inside this variable's indicator
                                // block of the design row.
                                int index = state.designOffsets[k];
                                design[index + state_index] = 1;
                            }
                        }

                        // statistics is set only for continuous states, so the cast below holds.
                        if (!missing && state.statistics!=null) {

                            CLGaussian cg = (CLGaussian) state.distribution;
                            // Continuous values accumulate separately for each discrete cell.
                            GaussianSufficientStatistics bin_state = state.statistics[tableState];
                            double[] state_values = state.continuousValues;

                            // Head values resolve like discrete ones: timed values by offset from
                            // t, contemporal values by variable index.
                            for (int j=0;j<cg.getSortedContinuousHead().size();j++) {
                                VariableContext vc = cg.getSortedContinuousHead().get(j);
                                Double val = null;
                                if (vc.getTime()!=null) {
                                    int offsetTime = t+vc.getTime();
                                    Double[] vcValues = timedRecord[vc.getVariable().getIndex()];
                                    if (offsetTime
                                            >=0 && vcValues.length> offsetTime) {
                                        val = vcValues[offsetTime];
                                    }
                                }
                                else {
                                    val = contemporalRecord[vc.getVariable().getIndex()];
                                }
                                // A missing continuous value also sets missing, which blocks the
                                // count update below, so counts and statistics cover the same
                                // slices.
                                if (val==null) {
                                    missing = true;
                                    break;
                                }
                                state_values[j] = val;
                                if (design!=null) {
                                    design[state.continuousDesignIndices[j]] = val;
                                }
                            }

                            if (!missing) {
                                // Each observation adds the record's weight rather than 1.
                                bin_state.addObservation(state_values, evidence.getWeight());
                                if (state.jointStatistics!=null) {
                                    // The joint statistics receive the full design row: discrete
                                    // indicators plus continuous values.
                                    state.jointStatistics.addObservation(design, evidence.getWeight());
                                }
                            }
                        }

                        if (!missing) {

                            // update the state table

                            stateTable = state.distribution.getTable();
                            // The cell count grows by the record weight.
                            stateTable.set(tableState, stateTable.get(tableState) + evidence.getWeight());
                        }
                    }

                }
            }

            if (!foundAny) {
                // Reached only when read returned false on the first call; the finally block still
                // closes the reader.
                throw new IllegalStateException("Zero records were detected.");
            }

            for (di=0;di<distributionStateArray.length;di++) {

                // apply priors and possibly normalise
                DistributionState state = distributionStateArray[di];
                Distribution distribution = state.distribution;

                Table stateTable = distribution.getTable();

                // The weighted total is saved before priors and normalisation, and later decides
                // whether any fitting is done.
                state.total = stateTable.sum();

                // Priors come from the learning context and use the uniform discrete method.
                Combinations.applyPriors(stateTable, context.getPriors(), DiscretePriorMethod.UNIFORM, null);

                if (normalize) {
                    stateTable.normalize(true);
                }

            }

        }
        finally {
            // The reader is closed on every exit, including cancellation and the zero-record
            // error.
            if (reader!=null)
                reader.close();
        }

        // compute, add result cells

        for (int f=0;f<numFamilies;f++) {

            if (cancellation != null && cancellation.getCancel()) {
                throw new CancellationException();
            }

            // estimate parameters from the sufficient statistics

            List<VariableContext> orig = families.get(f);

            Distribution distribution = familyDistributions[f];

            // The key is built from the same distribution object that was keyed during collection,
            // so the lookup finds that family's shared state.
            DistributionState state = distributionStateLookup.get(new DistributionKey(distribution, true));

            Table stateTable = state.distribution.getTable();

            boolean ridgeAdded = false;

            double jointRidge = 0;

            // A state with zero total weight skips fitting; its result reports ridgeAdded false
            // and jointRidge 0.
            if (state.total>0) {
                // use sufficient statistics to estimate variance
                CLGaussian gaussian = null;
                if (state.distribution instanceof CLGaussian) {
                    gaussian = (CLGaussian) state.distribution;
                }
                if (gaussian!=null) {

                    GaussianSufficientStatistics[] sufficientStatistics = state.statistics;

                    // update variance
                    for (int n = 0; n < stateTable.size(); n++) {
                        // Every discrete cell of the shared gaussian is fitted from its own
                        // statistics. ridgeAdded becomes true if any cell reports a positive
                        // ridge.
                        double ridge = estimateRow(gaussian, sufficientStatistics, n, false, context);
                        if (ridge>0) {
                            ridgeAdded = true;
                        }
                    }

                    GaussianSufficientStatistics jointSufficientStatistics = state.jointStatistics;
                    CLGaussian jointDistribution = state.jointDistribution;

                    if (jointSufficientStatistics!=null) {

                        jointRidge = 0;

                        // Used only as the container whose ridge field is read back after
                        // optimize.
                        IndependenceTest ridgeHolder = new IndependenceTest();
                        ridgeHolder.ridge = 0.0;

                        ResultFunction priorVariance = new ResultFunction<java.lang.Integer, java.lang.Double>() {
                            @Override
                            public Double apply(Integer i1) {
                                // A non-positive variance is replaced by 1e-6, so the prior
                                // variance passed to optimize stays positive.
                                double variance = jointSufficientStatistics.getVariance(i1);
                                if (variance<=0) {
                                    variance = 1e-6;
                                }
                                return variance;
                            }
                        };

                        ResultCombiner priorCovariance = new ResultCombiner<java.lang.Integer, java.lang.Integer,java.lang.Double>() {
                            @Override
                            public Double combine(Integer i1, Integer i2) {
                                return jointSufficientStatistics.getCovariance(i1,i2);
                            }
                        };

                        // Fits the expanded gaussian at cell 0, its only cell, since its table has
                        // no discrete variables.
                        Combinations.optimize(jointSufficientStatistics, jointSufficientStatistics, jointDistribution, 0,
                                Combinations.rowPriorWeight(context.getGaussianPriors(), jointDistribution),
                                1e-13,
                                true,
                                ridgeHolder,
                                0.0,
                                false,
                                priorVariance,
                                priorCovariance
                        );

                        jointRidge = ridgeHolder.ridge;
                    }
                }
            }

            // The result carries the state, so families that share a state receive the same fitted
            // distribution.
            CellResult cellResult = new CellResult(state, ridgeAdded, jointRidge);
            callback.accept(f, cellResult);
        }
    }

    /**
     * Fits one discrete cell's means, variances and covariances in place. It returns the ridge
     * that optimize reported, or 0 for an invalid cell.
     */
    private static double estimateRow(CLGaussian gaussian, GaussianSufficientStatistics[] statistics, int index, boolean constrained, LearningContext context) {

        double ridge = 0;

        final GaussianSufficientStatistics statistic = statistics[index];

        // An invalid cell gets NaN means, variances and upper-triangle covariances instead of a
        // fit.
        if (!statistic.isValid()) {

            for (int h = 0; h < gaussian.getSortedContinuousHead().size(); h++) {

                gaussian.setMean(index, h, Double.NaN);
                gaussian.setVariance(index, h, Double.NaN);
                for (int h2 = h + 1; h2 < gaussian.getSortedContinuousHead().size(); h2++) {
                    gaussian.setCovariance(index, h, h2, Double.NaN);
                }
            }
        }
        else {

            IndependenceTest ridgeHolder = new IndependenceTest();
            ridgeHolder.ridge = 0.0;

            ResultFunction priorVariance = new ResultFunction<Integer, Double>() {
                @Override
                public Double apply(Integer integer) {
                    double variance = statistic.getVariance(integer);
                    if (variance<=0) {
                        variance = 1e-6;
                    }

                    return variance;
                }
            };

            ResultCombiner priorCovariance = new ResultCombiner<Integer, Integer,Double>() {
                @Override
                public Double combine(Integer i1, Integer i2) {
                    return statistic.getCovariance(i1,i2);
                }
            };

            // The same statistics object fills both statistic arguments, and the prior functions
            // above feed its own variances and covariances back as priors.
            Combinations.optimize(statistic, statistic, gaussian, index,
                    Combinations.rowPriorWeight(context.getGaussianPriors(), gaussian),
                    1e-13,
                    true,
                    ridgeHolder,
                    0.0,
                    false,
                    priorVariance,
                    priorCovariance
            );

            ridge = ridgeHolder.ridge;
        }
        return ridge;
    }

    /**
     * A null entry in either index array marks a timed variable, because only contemporal
     * variables receive an index.
     */
    private static boolean hasTimed(DistributionState state) {
        for (Integer index : state.variableIndices) {
            if (index == null) {
                return true;
            }
        }
        if (state.continuousVariableIndices != null) {
            for (Integer index : state.continuousVariableIndices) {
                if (index == null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Creates a CLGaussian for a family with any continuous variable, otherwise a Table. Each
     * distinct key gets one state with strides, index lookups and, for continuous families,
     * per-cell statistics and the optional expanded joint layout.
     */
    private static void collectDistributions(List<List<VariableContext>> families, Distribution[] familyDistributions, HashSet<Variable> contemporalVariables, HashSet<Variable> timedVariables, Map<DistributionKey,DistributionState> distributionStateLookup, List<DistributionState> distributionStateList, boolean jointGaussian) {
        Distribution distribution;

        for (int f = 0; f < families.size(); f++) {

            List<VariableContext> family = families.get(f);

            boolean continuous = false;

            for (VariableContext vc : family) {
                // Tail variables are rejected, so every family variable is a head variable.
                if (vc.isTail()) {
                    throw new UnsupportedOperationException();
                }
                if (vc.getTime() != null) {
                    timedVariables.add(vc.getVariable());
                } else {
                    contemporalVariables.add(vc.getVariable());
                }
                if (vc.getVariable().getValueType() == VariableValueType.CONTINUOUS) {
                    continuous = true;
                }
            }

            if (continuous) {
                distribution = new CLGaussian(family);
            } else {
                distribution = new Table(family);
            }

            familyDistributions[f] = distribution;

            // A later family with the same variables and times reuses the first family's state and
            // is filled only through it.
            DistributionKey key = new DistributionKey(distribution, true);

            DistributionState state = distributionStateLookup.get(key);
            if (state == null) {
                state = new DistributionState();
                state.distribution = distribution;
                distributionStateLookup.put(key, state);
                distributionStateList.add(state);

                Table ts = state.distribution.getTable();
                state.stateRepeats = new int[ts.getSortedVariables().size()];
                state.variableIndices = new Integer[ts.getSortedVariables().size()];
                for (int n = 0; n < ts.getSortedVariables().size(); n++) {
                    // stateRepeat gives each variable's stride in the flat cell index used by the
                    // reading loop.
                    state.stateRepeats[n] = ts.stateRepeat(n);
                    // Only contemporal variables get an index; timed ones stay null, and hasTimed
                    // and the reading loop rely on that marker.
                    if (ts.getSortedVariables().get(n).getTime() == null) {
                        state.variableIndices[n] = ts.getSortedVariables().get(n).getVariable().getIndex();
                    }
                }

                if (continuous) {

                    CLGaussian cg = (CLGaussian) state.distribution;
                    // One accumulator per discrete cell, each sized to the continuous head.
                    state.statistics = new GaussianSufficientStatistics[ts.size()];

                    for (int n = 0; n < ts.size(); n++) {
                        state.statistics[n] = new GaussianSufficientStatistics(cg.getSortedContinuousHead().size());
                    }

                    state.continuousVariableIndices = new Integer[cg.getSortedContinuousHead().size()];
                    state.continuousValues = new double[cg.getSortedContinuousHead().size()];
                    for (int n = 0; n < cg.getSortedContinuousHead().size(); n++) {
                        if (cg.getSortedContinuousHead().get(n).getTime() == null) {
                            state.continuousVariableIndices[n] = cg.getSortedContinuousHead().get(n).getVariable().getIndex();
                        }
                    }

                    if (jointGaussian) {
                        // create a 'joint' CLGaussian containing all variables for this distribution
                        // for contexts, expand discrete variables eg A.0, A.1, vs A (for a 2-state A).
                        List<VariableContext> contexts = new ArrayList<>();

                        Map<VariableContext, VariableContext> expandedLookup = new HashMap<>();

                        // The expanded list holds the continuous head variables plus one new
                        // continuous indicator per state of each discrete variable. Positions are
                        // found later with indexOf rather than taken from insertion order.
                        for (int n = 0; n < cg.getSortedContinuousHead().size(); n++) {
                            VariableContext vc = cg.getSortedContinuousHead().get(n);
                            contexts.add(vc);
                            expandedLookup.put(vc, vc);
                        }
                        for (int n = 0; n < ts.getSortedVariables().size(); n++) {
                            VariableContext vc = ts.getSortedVariables().get(n);
                            for (int x = 0; x < vc.getVariable().getStates().size(); x++) {
                                // The random suffix gives each indicator its own name. Indicators
                                // are reached only through expandedLookup, not by name.
                                String additional = UUID.randomUUID().toString();
                                // not likely to conflict
                                Variable stateVar = new Variable(vc.getVariable().getName() + "." + x+"."+vc.getTime()+"_" + additional, VariableValueType.CONTINUOUS);
                                VariableContext vc2 = new VariableContext(stateVar, vc.getTime());
                                contexts.add(vc2);
                                // Only the first indicator is recorded, because the reading loop
                                // writes state s at that block start plus s.
                                if (x==0) {
                                    // mappings based on first state only
                                    expandedLookup.put(vc, vc2);
                                }
                            }
                        }

                        state.jointStatistics = new GaussianSufficientStatistics(contexts.size());
                        state.design = new double[contexts.size()];

                        CLGaussian cg2 = new CLGaussian(contexts);

                        Table t2 = cg2.getTable();
                        // cg2 has no discrete variables, so its table has a single cell, which is
                        // set to 1.
                        t2.set(0, 1); // no conditions

                        state.jointDistribution = cg2;

                        // designOffsets[n] is where the n-th discrete variable's indicator block
                        // begins in the design row.
                        state.designOffsets = new int[ts.getSortedVariables().size()];
                        for (int n = 0; n < ts.getSortedVariables().size(); n++) {
                            VariableContext vc = cg.getTable().getSortedVariables().get(n);
                            VariableContext other = expandedLookup.get(vc);
                            state.designOffsets[n] = cg2.getSortedVariables().indexOf(other, true);
                        }

                        // continuousDesignIndices[j] is where the j-th continuous head value is
                        // written in the design row.
                        state.continuousDesignIndices = new int[cg.getSortedContinuousHead().size()];
                        for (int n = 0; n < cg.getSortedContinuousHead().size(); n++) {
                            VariableContext vc = cg.getSortedContinuousHead().get(n);
                            VariableContext other = vc;
                            state.continuousDesignIndices[n] = cg2.getSortedVariables().indexOf(other, true);
                        }
                    }
                }
            }
        }
    }
}
