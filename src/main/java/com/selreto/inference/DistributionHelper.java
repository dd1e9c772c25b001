/*
 * Static helpers that fill query distributions straight from evidence or from a node's own
 * distribution. fillFromNodeEvidence answers single-variable queries when no evidence is set or
 * when the variable has hard evidence. computeEvidenceSplit builds a smaller distribution over
 * only the variables without hard evidence. setEvidenceState and copyWithEvidence then write the
 * observed values into a distribution, either as point masses or by expanding a source over fewer
 * variables. The results go back through return flags, a Pair and caller-owned lists, not through
 * shared state. An instance only carries the five references given to its constructor, and no
 * static method reads them.
 */
package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.InvalidNetworkException;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NoisyType;
import com.selreto.PropagationMethod;
import com.selreto.Table;
import com.selreto.TableAccessor;
import com.selreto.TableIterator;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;
import com.selreto.VariableKind;
import com.selreto.VariableValueType;

import java.util.ArrayList;
import java.util.List;

class DistributionHelper {

    /**
     * Applies only to a distribution over no variables, whose table has a single entry at index 0.
     * In that case the entry is set to 1 and the method returns true; any other distribution is
     * left untouched and false is returned.
     */
    public static boolean setConstantOne(Distribution destination) {

        if (destination.getSortedVariables().size() != 0) {
            return false;
        }

        destination.getTable().set(0, 1);

        return true;
    }

    /**
     * Returns true only when destination was filled. With no evidence it copies a parentless
     * single-variable node's distribution; with hard evidence on the variable it writes a point
     * mass. Every other case returns false and leaves destination as it was.
     */
    public static boolean fillFromNodeEvidence(Distribution destination, Evidence evidence, Network network, PropagationMethod propagationMethod) {

        if (destination.getSortedVariables().size() != 1) {
            return false;
        }

        VariableContext v1 = destination.getSortedVariables().get(0);

        // A tail variable would make this a conditional query, which throws instead of returning
        // false.
        if (v1.getHeadTail() != HeadTail.HEAD) {
            throw new UnsupportedOperationException("This algorithm does not support querying conditional distributions.");
        }
        Variable variable = v1.getVariable();
        Integer time = v1.getTime();

        Node theNode = variable.getNode();
        // The variable's node must be part of the given network, or the copied distribution would
        // come from elsewhere.
        if (theNode == null || theNode.getNetwork() != network) {
            throw new IllegalStateException("Node does not belong to the correct network.");
        }

        // Function-kind variables are never filled here, whatever the evidence.
        if (variable.getKind() == VariableKind.FUNCTION) {
            return false;
        }

        // With no evidence anywhere, a root node's marginal is its own distribution, so it can be
        // copied without propagation.
        if (evidence.size() == 0) {

            // Max propagation needs max-marginals, so the stored distribution is not used for it.
            if (propagationMethod == PropagationMethod.MAX) {
                return false;
            } else if (time != null && time != 0) {
                return false;
            } else if (theNode.getVariables().size() == 1 && theNode.getLinksIn().size() <= 0) {

                // Nodes with a noisy type other than NONE are left to the general route.
                if (theNode.getDistributionOptions().getNoisyType() != NoisyType.NONE) {
                    return false;
                }

                if (theNode.getDistribution() == null) {
                    throw new InvalidNetworkException(String.format("Distribution for node [%s] unspecified.", theNode.getName()));
                }


                Table destinationTable = destination.getTable();
                if (variable.getValueType() == VariableValueType.DISCRETE) {
                    // A state count that differs from the table size means destination was built
                    // for older states, e.g. 3 states but a table of 2.
                    if (variable.getStates().size() != destinationTable.size()) {
                        throw new IllegalStateException(String.format("Distribution for node [%s] is out of date.", variable.getNode().getName()));
                    }

                    theNode.getDistribution().getTable().copyTo(destinationTable);


                } else {
                    // continuous

                    CLGaussian sourceGaussian = (theNode.getDistribution() instanceof CLGaussian) ? (CLGaussian) theNode.getDistribution() : null;
                    if (sourceGaussian == null) {
                        throw new IllegalStateException(new StringBuilder().append("Expected a ").append(CLGaussian.class.getName()).append(" distribution").toString());
                    }

                    // When the variable is continuous, destination is assumed to be a CLGaussian;
                    // any other type fails the cast.
                    CLGaussian destinationGaussian = (CLGaussian) destination;

                    // A single continuous variable with no discrete parents gives one row (0) and
                    // one head position (0).
                    destinationGaussian.setMean(0, 0, sourceGaussian.getMean(0, 0));
                    destinationGaussian.setVariance(0, 0, sourceGaussian.getVariance(0, 0));
                    // The only row gets weight 1, so the whole mass sits on this Gaussian.
                    destinationGaussian.getTable().set(0, 1);

                }

                return true;
            }
        } else if (evidence.getEvidenceType(variable, time) == EvidenceType.HARD) {

            Table table = destination.getTable();

            if (variable.getValueType() == VariableValueType.DISCRETE) {

                if (variable.getStates().size() != table.size()) {
                    throw new IllegalStateException(String.format("Distribution for node [%s] is out of date.", variable.getNode().getName()));
                }

                // getState gives the observed state index, which the loop below turns into a
                // one-hot table.
                int state = evidence.getState(variable, time);

                for (int i = 0, len = table.size(); i < len; i++) {

                    // For example, 3 states with observed state 1 give [0, 1, 0].
                    table.set(i, i == state ? 1 : 0);
                }
            } else {
                // continuous

                CLGaussian gaussian = (CLGaussian) destination;

                // Continuous hard evidence becomes a point mass: weight 1, mean at the observed
                // value, and variance 0.
                table.set(0, 1);

                double mean = evidence.get(variable, time);

                gaussian.setMean(0, 0, mean);
                gaussian.setVariance(0, 0, 0);
            }

            return true;

        }

        // Reached for soft evidence, or for the no-evidence cases that the root-node branch does
        // not cover.
        return false;
    }

    /**
     * Returns false when no split is useful: at most one variable, no evidence at all, or no
     * variable with hard evidence. Otherwise it returns true. In that case result.second says
     * whether every variable is observed, and result.first is a new Table or CLGaussian over only
     * the unobserved variables.
     */
    public static boolean computeEvidenceSplit(Distribution distribution, Evidence evidence, VariableContextList unobservedList, VariableContextList discreteTempList, VariableContextList continuousTempList, Pair<Distribution, Boolean> result) {

        boolean fill;

        // Outputs are reset first, so every false return leaves result as (null, false).
        result.first = null;
        result.second = false;

        // This holds all sorted variables, continuous ones included; the loop branches on value
        // type.
        VariableContextCollection variables = distribution.getSortedVariables();

        int variablesLength = variables.size();

        // A distribution over one variable or none has nothing to split.
        if (variablesLength <= 1) {
            return false;
        }

        if (evidence.size() == 0) {
            return false;
        } else {

            // collect the variables in the distribution that are not observed

            unobservedList.size = 0;
            // These lists belong to the caller and are reset by their size alone, so the same
            // lists can be passed to every call.
            discreteTempList.size = 0;
            continuousTempList.size = 0;

            for (int i = 0; i < variablesLength; i++) {
                VariableContext v = variables.get(i);
                Variable variable = v.getVariable();
                Integer time = v.getTime();

                if (variable.getValueType() == VariableValueType.DISCRETE) {
                    // The table's own state count for this variable must match the variable's
                    // current states, or the distribution is stale.
                    int j = distribution.getTable().getSortedVariables().indexOf(variable, time);
                    if (variable.getStates().size() != distribution.getTable().stateCount(j)) {
                        throw new IllegalStateException(String.format("Distribution for node [%s] is out of date.", variable.getNode().getName()));
                    }
                }

                // Any variable without hard evidence, soft evidence included, counts as unobserved
                // and stays in the result.
                if (evidence.getEvidenceType(variable, time) != EvidenceType.HARD) {

                    if (variable.getValueType() == VariableValueType.DISCRETE) {
                        discreteTempList.add(v);
                    } else {
                        continuousTempList.add(v);
                    }

                    unobservedList.add(v);
                }
            }

            // If nothing was observed, the reduced distribution would equal the original, so false
            // is returned.
            if (unobservedList.size == variablesLength) {
                return false;
            }

            // For example, 3 variables that all have hard evidence leave 0 unobserved, so fill is
            // true and result.first stays null.
            fill = unobservedList.size == 0;

            result.second = fill;

            if (fill) {
                // all variables are observed, so there is nothing to build
            } else if (discreteTempList.size == unobservedList.size) {
                // With only discrete variables left, a plain Table over them is enough.
                result.first = new Table(unobservedList.items, unobservedList.size);
            } else {
                // For a mixed set, the CLGaussian gets discrete variables first and then
                // continuous ones, each group in its original sorted order.
                List<VariableContext> newCont = new ArrayList<>(discreteTempList.size + continuousTempList.size);
                {
                    int i = 0;
                    while (i < discreteTempList.size) {
                        newCont.add(discreteTempList.items[i]);
                        i++;
                    }
                }
                {
                    int i = 0;
                    while (i < continuousTempList.size) {
                        newCont.add(continuousTempList.items[i]);
                        i++;
                    }
                }

                result.first = new CLGaussian(newCont);
            }
        }

        return true;
    }

    /**
     * Turns the distribution into a point mass at the evidence. One table entry is set to 1 at the
     * row of the observed states. For a CLGaussian, every row's head means are set to the observed
     * values with zero covariance. Each discrete variable needs a hard evidence state, since
     * getState is used for all of them.
     */
    public static void setEvidenceState(Distribution distribution, Evidence evidence) {

        Table table = distribution.getTable();

        // A table with more than one entry is cleared first, so that only the evidence row holds
        // weight.
        if (table.size() > 1) {
            table.setAll(0);

            int index = 0;
            {
                int i = 0;
                while (i < table.getSortedVariables().size()) {
                    VariableContext v = table.getSortedVariables().get(i);
                    Variable variable = v.getVariable();
                    Integer time = v.getTime();
                    int state = evidence.getState(variable, time);
                    // The row index is the sum of stateRepeat(i) times the state. For example, if
                    // stateRepeat gives 3 and 1, states (1, 2) map to 3*1 + 1*2 = 5.
                    int heading = table.stateRepeat(i);
                    index += heading * state;
                    i++;
                }
            }

            table.set(index, 1);
        } else {
            // A one-entry table has only row 0, which takes all the weight.
            table.set(0, 1);
        }

        CLGaussian gaussian = (distribution instanceof CLGaussian) ? (CLGaussian) distribution : null;

        if (gaussian != null) {
            // Tail (conditioning) continuous variables are rejected, because only head means and
            // covariances are set here.
            if (gaussian.getSortedContinuousTail().size() > 0) {
                throw new IllegalArgumentException(new StringBuilder().append("Querying of ").append(CLGaussian.class).append(" distributions with tails not supported").toString());
            }

            // set means to current evidence
            int tableSize = table.size();
            VariableContextCollection headVariables = gaussian.getSortedContinuousHead();
            int headVariablesLength = headVariables.size();

            // Every row gets the evidence means, not just the one with weight 1, so no row holds
            // stale moments.
            for (int i = 0; i < tableSize; i++) {
                for (int j = 0; j < headVariablesLength; j++) {
                    VariableContext v = headVariables.get(j);
                    double mean = evidence.get(v.getVariable(), v.getTime());
                    // setup evidence
                    gaussian.setMean(i, j, mean);

                    // reset variance to zero (independent)
                    for (int k = j; k < headVariablesLength; k++) {
                        // Only k >= j is written, which covers the diagonal and one triangle of
                        // each row's covariance.
                        gaussian.setCovariance(i, j, k, 0);
                    }
                }
            }
        }
    }

    /**
     * Fills destination from a source whose variables the destination contains, and keeps only
     * rows that agree with hard evidence. A CLGaussian destination fed by a Table with as many
     * variables takes a shortcut: the weights are copied directly and every head mean is set to
     * its evidence value.
     */
    public static void copyWithEvidence(Distribution destinationDistribution, Distribution sourceDistribution, final Evidence evidence) {

        Table destinationTable;
        final Table sourceTable;

        destinationTable = destinationDistribution.getTable();

        CLGaussian destinationGaussian = (destinationDistribution instanceof CLGaussian) ? (CLGaussian) destinationDistribution : null;

        // The shortcut needs a CLGaussian destination, a Table source, and a matching discrete
        // variable count, so the two tables line up entry for entry.
        if (destinationGaussian != null
                && sourceDistribution instanceof Table
                && sourceDistribution.getSortedVariables().size() == destinationGaussian.getTable().getSortedVariables().size()
                ) {

            sourceTable = sourceDistribution.getTable();

            sourceTable.copyTo(destinationGaussian.getTable());

            int continuousVariablesHeadLength = destinationGaussian.getSortedContinuousHead().size();

            int destinationTableSize = destinationGaussian.getTable().size();
            // Each continuous head gets its evidence value as the mean in every row, with zero
            // variance and covariance.
            for (int i = 0; i < continuousVariablesHeadLength; i++) {
                VariableContext v = destinationGaussian.getSortedContinuousHead().get(i);
                double mean = evidence.get(v.getVariable(), v.getTime());

                for (int j = 0; j < destinationTableSize; j++) {

                    destinationGaussian.setMean(j, i, mean);

                    // evidence has zero variance
                    for (int k = i; k < continuousVariablesHeadLength; k++) {
                        destinationGaussian.setCovariance(j, i, k, 0);
                    }
                }
            }
        } else {

            sourceTable = sourceDistribution.getTable();

            // null where a variable has no hard evidence
            final Integer[] evidenceStates = new Integer[destinationTable.getSortedVariables().size()];
            {
                int i = 0;
                while (i < evidenceStates.length) {

                    VariableContext v = destinationTable.getSortedVariables().get(i);
                    evidenceStates[i] = evidence.getState(v.getVariable(), v.getTime());
                    i++;
                }
            }

            // Reused later, both as state counts per variable and as the states of the current
            // row.
            int[] destinationStates = new int[destinationTable.getSortedVariables().size()];

            // A purely discrete destination is filled by enumerating index pairs, not by walking
            // every row.
            if (destinationGaussian == null) {

                {
                    int i = 0;
                    while (i < destinationStates.length) {

                        VariableContext v = destinationTable.getSortedVariables().get(i);
                        // The state counts come from each variable's current state list.
                        destinationStates[i] = v.getVariable().getStates().size();
                        i++;
                    }
                }

                // set zero for all values
                destinationTable.setAll(0);

                // The callback reads its first argument as a source index and its second as a
                // destination index. Rows it never reaches keep the zero set above.
                StridedIndexer indexer = new StridedIndexer(destinationStates, evidenceStates);
                // copies each source value into its destination row
                indexer.enumerate(new PairCallback() {
                    @Override
                    public void accept(Object o, Object o1) {
                        Integer index = (Integer) o;
                        Integer sortedIndex = (Integer) o1;
                        destinationTable.set(sortedIndex.intValue(), sourceTable.get(index.intValue()));
                    }
                });

            } else {
                // The iterator walks destination rows in order and yields each row's states; the
                // accessor maps a state tuple to a source row.
                TableIterator iterator = new TableIterator(destinationTable, destinationTable.getSortedVariables());
                TableAccessor sourceAccessor = new TableAccessor(sourceTable, sourceTable.getSortedVariables());

                int[] sourceStatesTemp = new int[sourceTable.getSortedVariables().size()];


                int[] destinationIndices = new int[sourceTable.getSortedVariables().size()];
                {
                    int i = 0;
                    while (i < destinationIndices.length) {
                        // Maps each source variable to its position in the destination. For
                        // example, source (B) with destination (A, B) gives [1].
                        destinationIndices[i] = destinationTable.getSortedVariables().indexOf(sourceTable.getSortedVariables().get(i), true);
                        i++;
                    }
                }

                // If the source is not a CLGaussian, sourceHeadLength stays 0, so no moments are
                // taken from the source.
                CLGaussian sourceGaussian = (sourceDistribution instanceof CLGaussian) ? (CLGaussian) sourceDistribution : null;

                int continuousVariablesHeadLength = 0;
                int sourceHeadLength = 0;
                Double[] evidenceMean = null;
                VariableContextCollection destinationGaussianHeadVariables = null;

                int[] destinationContinuousIndices = null;

                if (destinationGaussian != null) {
                    destinationGaussianHeadVariables = destinationGaussian.getSortedContinuousHead();
                    continuousVariablesHeadLength = destinationGaussianHeadVariables.size();
                    // One entry per destination head variable; the loop below fills each from
                    // evidence.get.
                    evidenceMean = new Double[continuousVariablesHeadLength];

                    for (int i = 0; i < continuousVariablesHeadLength; i++) {
                        VariableContext v = destinationGaussianHeadVariables.get(i);
                        evidenceMean[i] = evidence.get(v.getVariable(), v.getTime());
                    }

                    if (sourceGaussian != null) {
                        VariableContextCollection sourceGaussianHeadVariables = sourceGaussian.getSortedContinuousHead();
                        // Only the source head variables are copied across.
                        sourceHeadLength = sourceGaussianHeadVariables.size();
                        destinationContinuousIndices = new int[sourceHeadLength];

                        for (int i = 0; i < sourceHeadLength; i++) {
                            // Position of each source head variable among the destination's head
                            // variables.
                            int k = destinationGaussianHeadVariables.indexOf(sourceGaussianHeadVariables.get(i), true);
                            destinationContinuousIndices[i] = k;
                        }
                    }
                }
                // iterator.increment at the bottom of the loop keeps the iterator's states in step
                // with row.
                for (int row = 0, len = destinationTable.size(); row < len; row++) {

                    iterator.getStates(destinationStates);

                    // check if states match
                    boolean good = true;
                    {
                        int i = 0;
                        // A row matches when every variable with hard evidence has its observed
                        // state; variables with null evidence match any state.
                        while (i < destinationStates.length) {
                            Integer d = evidenceStates[i];
                            if (d != null) {
                                int d2 = destinationStates[i];
                                // Because d2 is an int, d is unboxed, so the states are compared
                                // by value.
                                if (d != d2) {
                                    good = false;
                                    break;
                                }
                            }
                            i++;
                        }
                    }

                    if (good) {
                        // truncate (this is a copy so no need for allocation)
                        {
                            int i = 0;
                            while (i < sourceStatesTemp.length) {
                                // Projects the destination row's states onto the source's variable
                                // order to find the matching source row.
                                sourceStatesTemp[i] = destinationStates[destinationIndices[i]];
                                i++;
                            }
                        }

                        // get source row
                        int sourceRow = sourceAccessor.getRow(sourceStatesTemp);

                        destinationTable.set(row, sourceTable.get(sourceRow));
                        if (destinationGaussian != null) {

                            // Tail weights are not copied, so destinations with continuous tails
                            // are rejected.
                            if (destinationGaussian.getSortedContinuousTail().size() > 0) {
                                throw new IllegalArgumentException(new StringBuilder().append("Querying of ").append(CLGaussian.class).append(" distributions with tails not supported").toString());
                            }

                            destinationTable.size();

                            // take non evidence covariances
                            for (int i = 0; i < sourceHeadLength; i++) {
                                int i1 = destinationContinuousIndices[i];
                                destinationGaussian.setMean(row, i1, sourceGaussian.getMean(sourceRow, i));

                                for (int j = i; j < sourceHeadLength; j++) {
                                    int i2 = destinationContinuousIndices[j];
                                    double variance = sourceGaussian.getCovariance(sourceRow, i, j);

                                    destinationGaussian.setCovariance(row, i1, i2, variance);
                                }
                            }

                            // now set variance for evidence = 0
                            for (int i = 0; i < continuousVariablesHeadLength; i++) {
                                // A null entry leaves the moments copied from the source; a
                                // non-null one overrides them with the observed value.
                                Double mean = evidenceMean[i];

                                if (mean != null) {
                                    destinationGaussian.setMean(row, i, mean);

                                    // The whole row and column of an observed variable is zeroed,
                                    // which also drops its covariance with unobserved variables.
                                    for (int j = 0; j < continuousVariablesHeadLength; j++) {
                                        // zero variance for evidence
                                        destinationGaussian.setCovariance(row, i, j, 0);
                                    }
                                }
                            }
                        }
                    } else {
                        // zero probability

                        destinationTable.set(row, 0.0);

                        // A row that contradicts the evidence gets weight 0, and its moments and
                        // weights are set to NaN because they are undefined.
                        if (destinationGaussian != null) {

                            for (int j = 0; j < destinationGaussian.getSortedContinuousHead().size(); j++) {
                                destinationGaussian.setMean(row, j, Double.NaN);
                                destinationGaussian.setVariance(row, j, Double.NaN);
                                // Starts at j + 1 because setVariance has already written the
                                // diagonal.
                                for (int k = j + 1; k < destinationGaussian.getSortedContinuousHead().size(); k++) {
                                    destinationGaussian.setCovariance(row, j, k, Double.NaN);
                                }

                                // Tail weights are cleared as well, for every head and tail pair.
                                for (int k = 0; k < destinationGaussian.getSortedContinuousTail().size(); k++) {
                                    destinationGaussian.setWeight(row, j, k, Double.NaN);
                                }
                            }
                        }
                    }

                    iterator.increment();
                }
            }
        }
    }

    /**
     * Instance state, set once by the constructor and only read by the getters below; the static
     * methods never use it.
     */
    private Distribution distribution;
    private Distribution evidenceDistribution;
    private Variable variable;
    private List<VariableContext> contexts;
    private CLGaussian gaussian;

    /**
     * Stores each argument as given; nothing is checked or copied.
     */
    public DistributionHelper(Variable variable, Distribution distribution, CLGaussian gaussian, List<VariableContext> contexts, Distribution evidenceDistribution) {
        this.gaussian = gaussian;
        this.variable = variable;
        this.contexts = contexts;
        this.evidenceDistribution = evidenceDistribution;
        this.distribution = distribution;
    }

    public Distribution getOriginalDistribution() {
        return distribution;
    }

    public Distribution getEvidenceDistribution() {
        return evidenceDistribution;
    }


    /**
     * Returns the variable passed to the constructor.
     */
    public Variable getVariable() {
        return variable;
    }

    public List<VariableContext> getIterationOrder() {
        return contexts;
    }

    public CLGaussian getUtilityFactor() {
        return gaussian;
    }

}
