/*
 * Computes information measures over discrete Tables and conditional linear Gaussian
 * distributions: entropy, conditional entropy, mutual information and KL divergence, plus the
 * Cholesky-based linear algebra, graph walks over nodes and links, evidence copying and Gaussian
 * fitting they draw on. entropy hands a CLGaussian to gaussianEntropy, which uses a closed form
 * through choleskyLogDeterminant when one discrete state carries all the mass, and otherwise uses
 * a Monte Carlo estimate. Mutual information is built from entropies of marginals: a Table or
 * CLGaussian is made over a variable subset and marginalize fills it from the joint. The one
 * instance field, ridge, is read and raised by fitGaussian through its ridgeHolder argument.
 */
package com.selreto.analysis;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.Link;
import com.selreto.Node;
import com.selreto.NotInDomainException;
import com.selreto.Table;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableKind;
import com.selreto.inference.Evidence;
import com.selreto.inference.EvidenceType;
import com.selreto.inference.EvidenceTypes;
import com.selreto.inference.InterventionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;

/**
 * Almost every member is static; an instance is used by fitGaussian only to carry the ridge from
 * one call to the next.
 */
class InformationMeasures {
    /**
     * Ridge used by fitGaussian as extra prior weight; it starts at 0, and when a fit is not
     * positive definite it is set to 1e-7 and then multiplied by ten, keeping the last value
     * reached so the next fit starts from there.
     */
    public double ridge;
    /**
     * Copies evidence of the listed variables only, writing each one onto the variable that
     * variableMap gives for it; NONE entries are skipped and other kinds are copied by their shape
     * (soft state arrays, hard values, or per-time slices).
     */
    public static void copyEvidence(Evidence source, Evidence target, List<Variable> variables, Map<Variable, Variable> variableMap, HashSet<Variable> emptyVariables) {
        // Clearing first means target ends up with the source weight plus exactly the evidence
        // copied below, with nothing left over from earlier use.
        target.clear();
        target.setWeight(source.getWeight());
        for (Variable v : variables) {
            Variable targetVariable = variableMap.get(v);
            EvidenceTypes evidenceTypes = source.getEvidenceTypes(v);
            switch (evidenceTypes.getEvidenceType()) {
                case NONE:
                    continue;
                // Soft evidence is copied as a per-state array sized to the source variable's
                // state count; soft evidence carrying a do-intervention is rejected rather than
                // copied.
                case SOFT:
                    if (evidenceTypes.getInterventionType() == InterventionType.DO) {
                        throw new IllegalStateException("Copy soft evidence with interventions not implemented.");
                    }
                    double[] states = new double[v.getStates().size()];
                    source.getStates(v, states);
                    target.setStates(targetVariable, states);
                    break;
                case HARD:
                    // Hard evidence keeps its intervention type; the null argument is the time
                    // slot, which the temporal case below fills with an actual time.
                    target.set(targetVariable, source.get(v), null, evidenceTypes.getInterventionType());
                    break;
                case TEMPORAL: {
                    Double value;
                    // The max time is used as an inclusive bound, so every slice from 0 through it
                    // is visited; a max time of 3 visits four slices.
                    int timeCount = source.getMaxTime(v);
                    for (int time = 0; time <= timeCount; time++) {
                        EvidenceTypes evidenceTypesAtTime = source.getEvidenceTypes(v, time);
                        if (evidenceTypesAtTime.getEvidenceType() == EvidenceType.HARD) {
                            // A hard slice whose stored value is null is skipped rather than
                            // copied.
                            if ((value = source.get(v, time)) != null) {
                                target.set(targetVariable, value, time, evidenceTypesAtTime.getInterventionType());
                            }
                        } else if (evidenceTypesAtTime.getEvidenceType() == EvidenceType.SOFT) {
                            if (evidenceTypesAtTime.getInterventionType() == InterventionType.DO) {
                                throw new IllegalStateException("Copy temporal soft evidence with interventions not implemented.");
                            }
                            double[] states2 = new double[v.getStates().size()];
                            source.getStates(v, states2, time);
                            target.setStates(targetVariable, states2, time);
                        } else if (evidenceTypesAtTime.getEvidenceType() != EvidenceType.NONE) {
                            throw new IllegalStateException();
                        }
                    }
                    break;
                }
                default:
                    throw new UnsupportedOperationException();
            }
        }
    }

    /**
     * Needs a non-empty list in ascending order and verifies the order itself; an even count
     * averages the two middle values, so [1,2,4,7] gives (2+4)/2 = 3, and an odd count returns the
     * middle one, so [1,5,9] gives 5.
     */
    public static double median(List<Double> sortedValues) {
        if (sortedValues.size() <= 0) {
            throw new IllegalArgumentException("sortedValues must contain at least one element");
        }
        // Equal neighbours pass the check, so duplicate values are allowed.
        for (int i = 1; i < sortedValues.size(); i++) {
            if (sortedValues.get(i) < sortedValues.get(i - 1)) {
                throw new IllegalArgumentException("Values not sorted");
            }
        }
        if (sortedValues.size() % 2 == 0) {
            int index = sortedValues.size() / 2;
            return (sortedValues.get(index - 1) + sortedValues.get(index)) / 2.0d;
        }
        return sortedValues.get((sortedValues.size() - 1) / 2);
    }

    /**
     * Builds a square lower-triangular L with L times its transpose equal to the covariance of
     * discrete state i, one row at a time. spd.value ends false if any pivot is not positive; that
     * pivot is stored as 0 and the loop still goes on.
     */
    static double[][] choleskyFactor(CLGaussian distribution, int i, ValueHolder<Boolean> spd) {
        double[][] result = new double[distribution.getSortedContinuousHead().size()][];
        spd.value = true;
        int n = result.length;
        for (int row = 0; row < n; row++) {
            result[row] = new double[n];
        }
        for (int j = 0; j < n; j++) {
            double[] rowJ = result[j];
            double diagonalSum = 0.0d;
            for (int k = 0; k < j; k++) {
                double[] rowK = result[k];
                double dot = 0.0d;
                for (int p = 0; p < k; p++) {
                    dot += rowK[p] * rowJ[p];
                }
                // Off-diagonal entry: subtract the dot product of the known left parts of rows k
                // and j, then divide by the pivot of row k.
                rowJ[k] = (distribution.getCovariance(i, j, k) - dot) / result[k][k];
                diagonalSum += rowJ[k] * rowJ[k];
            }
            // Squared pivot is the variance less the squares already in row j; for [[4,2],[2,5]],
            // L00 = 2, L10 = 2/2 = 1 and the second pivot is sqrt(5 - 1) = 2.
            double value = distribution.getCovariance(i, j, j) - diagonalSum;
            spd.value = spd.value && value > 0.0d;
            // Clamping at 0 keeps sqrt from returning NaN when the pivot is not positive; spd has
            // already recorded that case.
            result[j][j] = Math.sqrt(Math.max(value, 0.0d));
            // Entries right of the diagonal stay zero so the result is a proper lower-triangular
            // matrix.
            for (int kk = j + 1; kk < n; kk++) {
                result[j][kk] = 0.0d;
            }
        }
        return result;
    }

    // Enumerates all k-subsets of {0..N-1} in lexicographic order, for k = 1..maxK.
    public static void forEachCombination(int N, int maxK, Callback<int[]> callback) {
        // Sizes are enumerated one after another, smallest first; a maxK above N throws only when
        // k passes N, after the smaller sizes have been reported. The same array is passed to
        // every callback for a size and overwritten afterwards, so a callback that keeps it must
        // copy it.
        for (int k = 1; k <= maxK; k++) {
            if (k > N) {
                throw new IllegalArgumentException();
            }
            int[] result = new int[k];
            for (int a = 0; a < k; a++) {
                result[a] = a;
            }
            callback.accept(result);
            while (true) {
                // Scan from the right for the last position that has not reached its ceiling
                // position + N - k; with N = 4 and k = 2 the ceilings are 2 and 3.
                int i = -1;
                int position = k - 1;
                while (true) {
                    if (position >= 0) {
                        if (result[position] != position + N - k) {
                            i = position;
                            break;
                        } else {
                            position--;
                        }
                    } else {
                        break;
                    }
                }
                // No such position means the final combination, such as [2,3] for N = 4 and k = 2,
                // was just reported.
                if (i < 0) {
                    break;
                }
                // Bump that position and set the later ones to consecutive values; from [0,3] with
                // N = 4 position 0 becomes 1 and the next becomes 2, giving [1,2].
                result[i] = result[i] + 1;
                for (int j = i + 1; j < k; j++) {
                    result[j] = result[j - 1] + 1;
                }
                callback.accept(result);
            }
        }
    }

    /**
     * Returns the one utility variable the list stands for, or null. An empty list gives null, any
     * non-utility variable throws, and a single variable is returned as is. For several, the leaf
     * nodes reached from all their nodes must be a single node holding exactly one variable, which
     * is returned.
     */
    public static Variable soleUtilityVariable(List<Variable> variables) {
        Node node;
        if (variables.size() == 0) {
            return null;
        }
        for (Variable v : variables) {
            if (v.getKind() != VariableKind.UTILITY) {
                throw new IllegalArgumentException("Expecting a list of utility variables");
            }
        }
        if (variables.size() == 1) {
            return variables.get(0);
        }
        if ((node = getSingleNode(variables, true)) == null) {
            return null;
        }
        if (node.getVariables().size() == 1) {
            return node.getVariables().get(0);
        }
        return null;
    }

    /**
     * Breadth-first search along outgoing links from a, returning true once b is dequeued. When a
     * and b are the same node the answer is false before any search, even if a cycle leads back to
     * it.
     */
    public static boolean hasPath(Node a, Node b) {
        if (a == null) {
            throw new NullPointerException("parent");
        }
        if (b == null) {
            throw new NullPointerException("child");
        }
        HashSet<Node> seen = new HashSet<>();
        Queue<Node> queue = new LinkedList<>();
        if (a == b) {
            return false;
        }
        queue.add(a);
        while (queue.size() > 0) {
            Node node = queue.remove();
            // The seen check runs when a node is dequeued, so a node may be queued several times
            // but is expanded only once, which also ends the search on cycles.
            if (seen.add(node)) {
                if (node == b) {
                    return true;
                }
                for (Link link : node.getLinksOut()) {
                    queue.add(link.getTo());
                }
            }
        }
        return false;
    }

    /**
     * Returns the node only when the leaf nodes of all the variables' nodes collapse to exactly
     * one distinct node; otherwise null.
     */
    public static Node getSingleNode(List<Variable> variables, boolean includeLeaves) {
        HashSet<Node> nodes = getNodes(variables, true);
        if (nodes.size() == 1) {
            Iterator<Node> it = nodes.iterator();
            if (it.hasNext()) {
                return it.next();
            }
            return null;
        }
        return null;
    }

    /**
     * The set removes duplicates, both across variables and when getLeafNodes lists one leaf
     * several times.
     */
    public static HashSet<Node> getNodes(List<Variable> variables, boolean includeLeaves) {
        HashSet<Node> nodes = new HashSet<>();
        for (Variable v : variables) {
            for (Node node : getLeafNodes(v.getNode(), includeLeaves)) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    /**
     * Breadth-first walk from forNode collecting nodes that have no outgoing links; forNode itself
     * is returned when it has none. With includeLeaves false no node is ever added, so the list is
     * empty. A leaf reached along two paths is listed once per path.
     */
    public static List<Node> getLeafNodes(Node forNode, boolean includeLeaves) {
        if (forNode == null) {
            throw new NullPointerException("node");
        }
        Queue<Node> queue = new LinkedList<>();
        List<Node> result = new ArrayList<>();
        queue.add(forNode);
        while (queue.size() > 0) {
            Node node = queue.remove();
            if (node.getLinksOut().size() == 0) {
                if (!includeLeaves) {
                    continue;
                } else {
                    result.add(node);
                }
            }
            for (Link link : node.getLinksOut()) {
                Node b = link.getTo();
                // Self-links are not followed, so a node that links to itself is not queued again
                // by that link.
                if (b != node) {
                    queue.add(b);
                }
            }
        }
        return result;
    }

    /**
     * Shannon entropy of a joint table, or of a CLGaussian by handing it to gaussianEntropy.
     * Entries are divided by the table's own sum first, so the table need not be normalized, and
     * zero entries are skipped, giving 0 log 0 = 0. For [1,1,2] the probabilities are 0.25, 0.25
     * and 0.5, giving 1.5 bits. A non-empty z returns H(joint) minus H(z).
     */
    public static double entropy(Distribution joint, List<VariableContext> z, boolean inBits) {
        CLGaussian g = joint instanceof CLGaussian ? (CLGaussian) joint : null;
        if (g != null) {
            return gaussianEntropy(g, z, inBits);
        }
        // A null joint also gets here, since instanceof is false for null, and is rejected just
        // below.
        Table table = (Table) joint;
        if (table == null) {
            throw new NullPointerException("joint");
        }
        for (VariableContext v : table.getSortedVariables()) {
            if (v.getHeadTail() != HeadTail.HEAD) {
                throw new UnsupportedOperationException("Entropy, joint entropy & conditional entropy require the joint distribution which cannot have tail variables.");
            }
        }
        double zSum = 0.0d;
        for (int i = 0; i < table.size(); i++) {
            zSum += table.get(i);
        }
        double sum = 0.0d;
        for (int i = 0; i < table.size(); i++) {
            double m = table.get(i);
            if (m != 0.0d) {
                double p = m / zSum;
                if (inBits) {
                    // Dividing by ln 2 turns the natural-log term into bits.
                    sum += (p * Math.log(p)) / Math.log(2.0d);
                } else {
                    sum += p * Math.log(p);
                }
            }
        }
        double entropy = -sum;
        double conditional = 0.0d;
        // The z marginal is made by building a Table over z and marginalizing the joint into it,
        // then its entropy is subtracted.
        if (z != null && z.size() > 0) {
            Table zTable = new Table(z);
            zTable.marginalize(table);
            conditional = entropy(zTable, null, inBits);
        }
        return entropy - conditional;
    }

    /**
     * Differential entropy of the continuous heads; with no continuous heads it falls back to the
     * discrete entropy of the table. A non-empty z subtracts the entropy of the z marginal, as in
     * entropy.
     */
    public static double gaussianEntropy(CLGaussian joint, List<VariableContext> z, boolean inBits) {
        if (joint == null) {
            throw new NullPointerException("joint");
        }
        for (VariableContext v : joint.getSortedVariables()) {
            if (v.getHeadTail() != HeadTail.HEAD) {
                throw new UnsupportedOperationException("Entropy, joint entropy & conditional entropy require the joint distribution which cannot have tail variables.");
            }
        }
        if (joint.getSortedContinuousHead().size() == 0) {
            return entropy(joint.getTable(), z, inBits);
        }
        double entropy = gaussianEntropyOfFit(joint, inBits);
        double conditional = 0.0d;
        if (z != null && z.size() > 0) {
            CLGaussian zGaussian = new CLGaussian(z);
            zGaussian.marginalize(joint);
            conditional = gaussianEntropy(zGaussian, null, inBits);
        }
        return entropy - conditional;
    }

    /**
     * Uses the closed form 0.5 ln((2 pi e)^n det S) when the table has one entry or exactly one
     * entry that is not zero; otherwise it falls back to a sampled estimate. For n = 1 and
     * variance 1 the result is 0.5 ln 17.08, about 1.419 nats.
     */
    private static double gaussianEntropyOfFit(CLGaussian joint, boolean inBits) {
        Integer state = null;
        if (joint.getTable().size() == 1) {
            state = 0;
        } else {
            if (joint.getSortedContinuousHead().size() == 0) {
                throw new IllegalStateException();
            }
            if (joint.getSortedContinuousTail().size() > 0) {
                throw new IllegalStateException();
            }
            // a single discrete state with non-zero probability allows the closed form
            int notZeroStateCount = 0;
            Integer notZeroState = null;
            for (int i = 0; i < joint.getTable().size(); i++) {
                double m = joint.getTable().get(i);
                if (m != 0.0d) {
                    notZeroState = Integer.valueOf(i);
                    notZeroStateCount++;
                }
            }
            // With two or more non-zero states the mixture has no closed form, so state stays null
            // and the sampled path is taken.
            state = notZeroStateCount == 1 ? notZeroState : null;
        }
        if (state == null) {
            if (joint == null) {
                throw new NullPointerException();
            }
            // A fixed seed makes the sampled estimate the same on every call for the same
            // distribution.
            double sampled = gaussianMonteCarloLogLikelihood(joint, new Random(0));
            if (inBits) {
                return NatsConverter.natsToBits(sampled);
            }
            return sampled;
        }
        ValueHolder<Boolean> spd = new ValueHolder<>();
        double logDeterminant = choleskyLogDeterminant(joint, state.intValue(), false, spd);
        boolean isSpdMatrix = spd.value.booleanValue();
        // A logDeterminant of -Infinity is accepted: exp gives 0, the log of 0 is -Infinity, so
        // the entropy comes out as -Infinity instead of throwing; gaussianMutualInformation checks
        // for that value.
        if (isSpdMatrix || isNegativeInfinity(logDeterminant)) {
            // 17.079468445347132 == 2 * pi * e
            double result = 0.5d * Math.log(Math.pow(17.079468445347132d, joint.getSortedContinuousHead().size()) * Math.exp(logDeterminant));
            return inBits ? NatsConverter.natsToBits(result) : result;
        }
        throw new IllegalStateException("Covariance matrix is not symmetric positive definite (SPD) and log(determinant) is not -Infinity");
    }

    /**
     * Weighted average of a sample statistic and a prior statistic, with ridge only in the
     * denominator, which pulls the result toward zero. Without blending the prior term is dropped
     * but priorWeight still counts below. With statistic 2, weight 8, priorWeight 2, ridge 0 and
     * prior 1: blended (16 + 2)/10 = 1.8, unblended 16/10 = 1.6.
     */
    public static double blendStatistics(double statistic, double weight, double priorWeight, double ridge, double statisticFromPrior, boolean allowBlending) {
        if (allowBlending) {
            return ((weight * statistic) + (priorWeight * statisticFromPrior)) / (weight + priorWeight + ridge);
        }
        return (weight * statistic) / (weight + priorWeight + ridge);
    }

    /**
     * Pulls statistic toward valueFromPrior, with ridge acting as extra prior weight; statistic 4,
     * weight 9, priorWeight 0, ridge 1 and prior 1 give (36 + 1)/10 = 3.7. With no prior weight
     * and no ridge the statistic comes back unchanged, which also avoids 0/0 when weight is 0.
     */
    public static double blendValue(double statistic, double weight, double priorWeight, double ridge, double valueFromPrior) {
        if (priorWeight > 0.0d || ridge > 0.0d) {
            return ((statistic * weight) + ((priorWeight + ridge) * valueFromPrior)) / ((weight + priorWeight) + ridge);
        }
        return statistic;
    }

    /**
     * Writes the mean, variances and covariances of one discrete state into stats from the moment
     * sources, using the ridge held in ridgeHolder. If the covariance is not positive definite, it
     * raises the ridge and refits until it is; the raised ridge stays in ridgeHolder for later
     * calls.
     */
    public static void fitGaussian(GaussianMomentSource sufficientMean, GaussianMomentSource sufficientVariance, CLGaussian stats, int state, double priorWeight, double ridge, boolean allowBlending, InformationMeasures ridgeHolder, double minimumVariance, boolean forLogLikelihood, UnaryFunction<Integer, Double> priorVariance, BinaryFunction<Integer, Integer, Double> priorCovariance) {
        applySufficientStats(sufficientMean, sufficientVariance, stats, state, 0.0d, ridgeHolder.ridge, false, 0.0d, forLogLikelihood, priorVariance, priorCovariance);
        boolean isSpdMatrix = isPositiveDefiniteAbove(stats, state, 0.0d);
        if (!isSpdMatrix) {
            // increase the ridge until the covariance becomes positive definite
            while (ridgeHolder.ridge < 9.223372036854776E18d) {
                if (ridgeHolder.ridge < 0.0d) {
                    throw new IllegalArgumentException();
                }
                // The ridge steps 0, 1e-7, 1e-6 and so on; each step pulls variances further
                // toward their priors and scales covariances by weight over weight plus ridge,
                // making the matrix more diagonally dominant.
                ridgeHolder.ridge = ridgeHolder.ridge == 0.0d ? 1.0E-7d : ridgeHolder.ridge * 10.0d;
                applySufficientStats(sufficientMean, sufficientVariance, stats, state, 0.0d, ridgeHolder.ridge, false, 0.0d, forLogLikelihood, priorVariance, priorCovariance);
                isSpdMatrix = isPositiveDefinite(stats, state);
                if (isSpdMatrix) {
                    return;
                }
            }
            // After the ceiling is reached without a positive definite matrix, the last fit is
            // left in stats when forLogLikelihood is set, and an exception is thrown otherwise.
            if (!forLogLikelihood && !isSpdMatrix) {
                throw new IllegalStateException("Gaussian distribution is not spd.");
            }
        }
    }

    /**
     * Means are copied only when the mean source has weight; variances and the lower-triangle
     * covariances only when the variance source has weight. Both use exp of the log total weight
     * as the sample weight.
     */
    private static void applySufficientStats(GaussianMomentSource sufficientMean, GaussianMomentSource sufficientVariance, CLGaussian stats, int state, double priorWeight, double ridge, boolean allowBlending, double epsilonWeight, boolean forLogLikelihood, UnaryFunction<Integer, Double> priorVariance, BinaryFunction<Integer, Integer, Double> priorCovariance) {
        int k = sufficientMean.size();
        if (sufficientMean.hasWeight()) {
            for (int r = 0; r < k; r++) {
                stats.setMean(state, r, sufficientMean.mean(r));
            }
        }
        if (sufficientVariance.hasWeight()) {
            for (int r = 0; r < k; r++) {
                Double prior = priorVariance.apply(r);
                // A missing prior variance defaults to 1, so ridge pulls the variance toward 1.
                double variance = blendValue(sufficientVariance.variance(r), Math.exp(sufficientVariance.logTotalWeight()), priorWeight, ridge, prior != null ? prior.doubleValue() : 1.0d);
                if (Double.isNaN(variance)) {
                    throw new IllegalStateException(String.format("Variance value calculated for variable [%s] from the sufficient statistics is NaN.", stats.getSortedContinuousHead().get(r).getVariable().getName()));
                }
                if (epsilonWeight > 0.0d) {
                    variance += epsilonWeight;
                }
                if (variance < 0.0d) {
                    // Negative values down to -1e-8 are treated as rounding noise and clamped to
                    // 0; anything more negative throws.
                    if (variance > -1.0E-8d) {
                        variance = 0.0d;
                    } else {
                        throw new IllegalStateException(String.format("Variance value calculated for variable [%s] from the sufficient statistics must be non negative.", stats.getSortedContinuousHead().get(r).getVariable().getName()));
                    }
                }
                // A zero variance is allowed only when fitting for log likelihood or when a
                // positive prior variance is given.
                if (variance == 0.0d && !forLogLikelihood && !(prior != null && prior > 0.0d)) {
                    throw new UnsupportedOperationException(String.format("Zero global variance detected for variable [%s].", stats.getSortedContinuousHead().get(r).getVariable().getName()));
                }
                stats.setVariance(state, r, variance);
            }
            for (int r = 0; r < k; r++) {
                // Only pairs with c below r are computed and written; a missing prior covariance
                // defaults to 0.
                for (int c = 0; c < r; c++) {
                    Double prior = priorCovariance.apply(r, c);
                    double covariance = blendStatistics(sufficientVariance.covariance(r, c), Math.exp(sufficientVariance.logTotalWeight()), priorWeight, ridge, prior != null ? prior.doubleValue() : 0.0d, allowBlending);
                    if (Double.isNaN(covariance)) {
                        throw new IllegalStateException("Covariance value calculated from the sufficient statistics is NaN.");
                    }
                    stats.setCovariance(state, r, c, covariance);
                }
            }
        }
    }

    /**
     * Draws 100000 samples and treats the value written to sample[0] as a log-probability,
     * returning minus their mean as the entropy estimate in nats. Samples at -Infinity are
     * dropped, and at least 25000 of them, a quarter, must remain or it throws.
     */
    private static double gaussianMonteCarloLogLikelihood(Distribution joint, Random random) {
        WeightedMeanVariance weightedStats = new WeightedMeanVariance();
        DistributionSampler sampler = new DistributionSampler(joint, null, random);
        double[] sample = new double[1];
        for (int s = 0; s < 100000; s++) {
            sampler.sample(sample);
            double logProb = sample[0];
            if (!isNegativeInfinity(logProb)) {
                weightedStats.add(logProb, 1.0d);
            }
        }
        if (weightedStats.totalWeight < 25000.0d) {
            throw new IllegalStateException("Large proportion of samples were inconsistent.");
        }
        return -weightedStats.mean;
    }

    /**
     * Boxes each value in array order into a list sized up front.
     */
    public static List<Double> toList(double[] values) {
        List<Double> result = new ArrayList<>(values.length);
        for (int i = 0; i < values.length; i++) {
            result.add(Double.valueOf(values[i]));
        }
        return result;
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isPositiveInfinity(double x) {
        return Double.POSITIVE_INFINITY == x;
    }

    /**
     * Exact comparison; NaN compares false, so logSumExp treats a NaN operand as an ordinary
     * number.
     */
    public static boolean isNegativeInfinity(double x) {
        return Double.NEGATIVE_INFINITY == x;
    }

    /**
     * Divergence of posteriorP from priorQ as the sum of p ln(p/q), using natural logs. Both must
     * contain only head probability variables, the same variables, and a table summing to 1 within
     * 1e-6. A CLGaussian with no continuous variables is reduced to its table first, so it takes
     * the discrete path; pairing a Gaussian with a table throws.
     */
    public static double klDivergence(Distribution priorQ, Distribution posteriorP, boolean inBits) {
        double divergence;
        if (priorQ == null) {
            throw new NullPointerException("priorQ");
        }
        if (posteriorP == null) {
            throw new NullPointerException("posteriorP");
        }
        checkKlVariables(priorQ);
        checkKlVariables(posteriorP);
        Distribution q = unwrapDistribution(priorQ);
        Distribution p = unwrapDistribution(posteriorP);
        if (q.getSortedVariables().size() != p.getSortedVariables().size() || !q.getSortedVariables().containsAll(p.getSortedVariables(), false)) {
            throw new IllegalArgumentException("The variables in q and p do not match");
        }
        checkNormalized(q);
        checkNormalized(p);
        if ((q instanceof CLGaussian) && (p instanceof CLGaussian)) {
            divergence = gaussianKl((CLGaussian) q, (CLGaussian) p);
        } else if (q instanceof CLGaussian) {
            throw new IllegalStateException();
        } else {
            if (p instanceof CLGaussian) {
                throw new IllegalStateException();
            }
            divergence = discreteKl(q.getTable(), p.getTable());
        }
        return divergence;
    }

    /**
     * The check also applies to a CLGaussian's table, so a purely continuous distribution must
     * have its single table entry equal to 1.
     */
    private static void checkNormalized(Distribution distribution) {
        double sum = distribution.getTable().sum();
        if (Math.abs(sum - 1.0d) > 1.0E-6d) {
            throw new IllegalArgumentException("Discrete distributions must be normalized (sum to 1).  This includes continuous distributions, e.g. a CLGaussian distribution x should have x.Table[0] == 1.");
        }
    }

    /**
     * Pairs entries by index and sums p_i (ln p_i - ln q_i); entries where p_i is 0 add nothing,
     * and a zero q_i under a non-zero p_i throws. For p = [0.5,0.5] and q = [0.25,0.75]: 0.5 ln 2
     * + 0.5 ln(2/3), about 0.347 - 0.203 = 0.144 nats.
     */
    private static double discreteKl(Table q, Table p) {
        double kl = 0.0d;
        for (int i = 0; i < q.size(); i++) {
            double q_i = q.get(i);
            double p_i = p.get(i);
            if (p_i != 0.0d) {
                if (q_i == 0.0d && p_i != 0.0d) {
                    throw new NotInDomainException(String.format("Posterior value P(i) must be zero if the prior value Q(i) is also zero.  P(i) = %f, Q(i) = %f", Double.valueOf(p_i), Double.valueOf(q_i)));
                }
                kl += p_i * (Math.log(p_i) - Math.log(q_i));
            }
        }
        return kl;
    }

    /**
     * Copies the full n-by-n covariance of the continuous heads into a square array, reading
     * discrete state 0; gaussianKl calls it only for distributions without discrete variables.
     */
    private static double[][] covarianceMatrix(CLGaussian distribution, int state) {
        double[][] V = new double[distribution.getSortedContinuousHead().size()][];
        for (int i = 0; i < V.length; i++) {
            V[i] = new double[V.length];
            for (int j = 0; j < V.length; j++) {
                V[i][j] = distribution.getCovariance(0, i, j);
            }
        }
        return V;
    }

    /**
     * Returns the means as an n-by-1 column so transpose, subtract and multiply can treat it as a
     * matrix.
     */
    private static double[][] meanVector(CLGaussian distribution, int state) {
        double[][] M = new double[distribution.getSortedContinuousHead().size()][];
        for (int i = 0; i < M.length; i++) {
            M[i] = new double[1];
            M[i][0] = distribution.getMean(0, i);
        }
        return M;
    }

    /**
     * Exact equality of every table entry, mean, variance and upper-triangle covariance across all
     * discrete states; the first difference returns false. Mismatched sizes or any continuous tail
     * throws instead.
     */
    private static boolean sameParameters(CLGaussian q, CLGaussian p) {
        if (q.getSortedVariables().size() != p.getSortedVariables().size()) {
            throw new IllegalStateException();
        }
        if (q.getSortedContinuousHead().size() != p.getSortedContinuousHead().size()) {
            throw new IllegalStateException();
        }
        if (q.getSortedContinuousTail().size() > 0 || p.getSortedContinuousTail().size() > 0) {
            throw new IllegalStateException();
        }
        int m = q.getSortedContinuousHead().size();
        for (int i = 0; i < q.getTable().size(); i++) {
            if (q.getTable().get(i) != p.getTable().get(i)) {
                return false;
            }
            for (int j = 0; j < m; j++) {
                if (q.getMean(i, j) != p.getMean(i, j)) {
                    return false;
                }
                if (q.getVariance(i, j) != p.getVariance(i, j)) {
                    return false;
                }
                for (int k = j + 1; k < m; k++) {
                    if (q.getCovariance(i, j, k) != p.getCovariance(i, j, k)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 0.5 (tr(Vq^-1 Vp) + (mq - mp)' Vq^-1 (mq - mp) - m + ln det Vq - ln det Vp). With q = N(0,1)
     * and p = N(1,2): 0.5 (2 + 1 - 1 - ln 2), about 0.653. Identical parameters return exactly 0,
     * and a covariance that is not positive definite returns +Infinity.
     */
    private static double gaussianKl(CLGaussian q, CLGaussian p) {
        if (q.getSortedContinuousHead().size() == 0) {
            throw new IllegalStateException();
        }
        if (q.getSortedContinuousTail().size() != 0) {
            throw new IllegalStateException();
        }
        if (q.getTable().getSortedVariables().size() > 0) {
            throw new UnsupportedOperationException("KL divergence not currently supported for distributions with both continuous and discrete variables");
        }
        boolean sameParameters = sameParameters(q, p);
        if (sameParameters) {
            return 0.0d;
        }
        int m = q.getSortedContinuousHead().size();
        double[][] mq = meanVector(q, 0);
        double[][] mp = meanVector(p, 0);
        double[][] vq = covarianceMatrix(q, 0);
        double[][] vp = covarianceMatrix(p, 0);
        Pair<Boolean, double[][]> invertVq = new Pair<>();
        // The inverse of Vq is used twice below, while Vp only needs its Cholesky factor for the
        // determinant.
        double[][] invVq = invertSpd(vq, invertVq);
        boolean isSpdVq = invertVq.first.booleanValue();
        double[][] lvq = invertVq.second;
        Pair<Boolean, double[][]> invertVp = new Pair<>();
        invertSpd(vp, invertVp);
        boolean isSpdVp = invertVp.first.booleanValue();
        double[][] lvp = invertVp.second;
        if (!isSpdVq || !isSpdVp) {
            if (sameParameters) {
                throw new IllegalStateException();
            }
            return Double.POSITIVE_INFINITY;
        }
        double[][] invVqVp = multiply(invVq, vp);
        double trace = 0.0d;
        for (int i = 0; i < m; i++) {
            trace += invVqVp[i][i];
        }
        double[][] mqMinusMp = subtract(mq, mp);
        double[][] squaredMahalanobis = multiply(multiply(transpose(mqMinusMp), invVq), mqMinusMp);
        if (squaredMahalanobis.length != 1) {
            throw new IllegalStateException();
        }
        if (squaredMahalanobis[0].length != 1) {
            throw new IllegalStateException();
        }
        // The stored factors are lower-triangular Cholesky factors, so logDeterminant gives the
        // log determinant of each covariance.
        double logDetVp = logDeterminant(lvp);
        double logDetVq = logDeterminant(lvq);
        double detDifference = logDetVq - logDetVp;
        return 0.5d * (((trace + squaredMahalanobis[0][0]) - m) + detDifference);
    }

    /**
     * Rejects tail variables and any kind other than PROBABILITY before the divergence is
     * computed.
     */
    private static void checkKlVariables(Distribution distribution) {
        for (VariableContext v : distribution.getSortedVariables()) {
            if (v.isTail()) {
                throw new UnsupportedOperationException("Tail (conditional) variables not supported");
            }
            if (v.getVariable().getKind() != VariableKind.PROBABILITY) {
                throw new UnsupportedOperationException("Kullback Leibler divergence not supported for decision or utility nodes");
            }
        }
    }

    /**
     * A CLGaussian with neither continuous heads nor tails is replaced by its table; anything else
     * is returned unchanged.
     */
    private static Distribution unwrapDistribution(Distribution q) {
        boolean isDiscreteState;
        CLGaussian z = q instanceof CLGaussian ? (CLGaussian) q : null;
        if (z == null) {
            return q;
        }
        if (z.getSortedContinuousHead().size() != 0 || z.getSortedContinuousTail().size() != 0) {
            isDiscreteState = false;
        } else {
            isDiscreteState = true;
        }
        if (isDiscreteState) {
            return z.getTable();
        }
        return q;
    }

    /**
     * ln(e^l + e^r) computed by shifting both by their maximum so exp cannot overflow; l = r =
     * 1000 gives 1000 + ln 2. A -Infinity operand returns the other one unchanged.
     */
    public static double logSumExp(double l, double r) {
        if (isNegativeInfinity(l)) {
            return r;
        }
        if (isNegativeInfinity(r)) {
            return l;
        }
        double max = Math.max(l, r);
        return Math.log(Math.exp(l - max) + Math.exp(r - max)) + max;
    }

    /**
     * Expects a Cholesky factor L, not the matrix itself: ln det(L L') = 2 times the sum of ln
     * L_ii.
     */
    public static double logDeterminant(double[][] c) {
        return logDiagonalSum(c);
    }

    /**
     * Copies the covariance of discrete state t into a square array and takes its log determinant
     * through cholesky, reporting in isSpdMatrix whether every pivot was positive. Continuous
     * tails throw.
     */
    public static double choleskyLogDeterminant(CLGaussian g, int t, boolean includeContinuousTail, ValueHolder<Boolean> isSpdMatrix) {
        if (g.getSortedContinuousTail().size() > 0) {
            throw new IllegalStateException();
        }
        double[][] cov = new double[g.getSortedContinuousHead().size()][];
        int m = cov.length;
        for (int r0 = 0; r0 < m; r0++) {
            cov[r0] = new double[cov.length];
            for (int c0 = 0; c0 < cov.length; c0++) {
                cov[r0][c0] = g.getCovariance(t, r0, c0);
            }
        }
        ValueHolder<Boolean> spd = new ValueHolder<>();
        double logdet = logDeterminantSpd(cov, spd);
        isSpdMatrix.value = spd.value.booleanValue();
        return logdet;
    }

    /**
     * Needs at least one row and takes the column count from the first row, so every row must have
     * that length.
     */
    public static double[][] transpose(double[][] c) {
        int m = c.length;
        int n = c[0].length;
        double[][] result = new double[n][];
        for (int j = 0; j < n; j++) {
            result[j] = new double[m];
        }
        for (int i = 0; i < m; i++) {
            for (int j = 0; j < n; j++) {
                result[j][i] = c[i][j];
            }
        }
        return result;
    }

    /**
     * Shapes are checked from the row count and the first row's length only.
     */
    public static double[][] subtract(double[][] lhs, double[][] rhs) {
        int m = lhs.length;
        int n = lhs[0].length;
        int mr = rhs.length;
        int nr = rhs[0].length;
        if (m != mr) {
            throw new IllegalStateException();
        }
        if (n != nr) {
            throw new IllegalStateException();
        }
        double[][] result = new double[m][];
        for (int i = 0; i < m; i++) {
            result[i] = new double[n];
            for (int j = 0; j < n; j++) {
                result[i][j] = lhs[i][j] - rhs[i][j];
            }
        }
        return result;
    }

    /**
     * Inner dimensions must agree; the result is lhs rows by rhs columns, each entry a plain dot
     * product.
     */
    public static double[][] multiply(double[][] lhs, double[][] rhs) {
        int m = lhs.length;
        int n = lhs[0].length;
        int mr = rhs.length;
        int nr = rhs[0].length;
        if (n != mr) {
            throw new IllegalStateException();
        }
        double[][] result = new double[m][];
        for (int i = 0; i < m; i++) {
            result[i] = new double[nr];
            for (int j = 0; j < nr; j++) {
                double sum = 0.0d;
                for (int k = 0; k < n; k++) {
                    sum += lhs[i][k] * rhs[k][j];
                }
                result[i][j] = sum;
            }
        }
        return result;
    }
    /**
     * Latest time among the first count variables: terminal nodes contribute timeSteps, which must
     * then be set, and other nodes contribute their evidence's max time when they have one. Null
     * means no variable gave a time.
     */
    public static Integer maxEvidenceTime(Evidence evidence, Variable[] variables, int count, Integer timeSteps) {
        Integer result = null;
        for (int i = 0; i < count; i++) {
            Variable v = variables[i];
            if (v.getNode().getTemporalType() == TemporalType.TERMINAL) {
                if (timeSteps == null) {
                    throw new IllegalStateException("Query requires the terminal time to be set in order to incorporate terminal nodes.");
                }
                if (result == null) {
                    result = timeSteps.intValue();
                } else if (timeSteps.intValue() > result.intValue()) {
                    result = timeSteps.intValue();
                }
            } else {
                Integer maxEvidenceTime = evidence.getMaxTime(v);
                if (maxEvidenceTime != null) {
                    if (result == null) {
                        result = maxEvidenceTime.intValue();
                    } else if (maxEvidenceTime.intValue() > result.intValue()) {
                        result = maxEvidenceTime.intValue();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Walks the two lists in parallel: an explicit time always counts, a missing time counts as
     * timeSteps only for terminal nodes, and other nodes without a time are ignored. Null means
     * nothing counted.
     */
    public static Integer maxTimeOfNodes(List<Node> nodes, List<Integer> times, Integer timeSteps) {
        Integer result = null;
        for (int i = 0; i < nodes.size(); i++) {
            Node n = nodes.get(i);
            Integer t = times.get(i);
            if (t != null) {
                if (result == null) {
                    result = t;
                } else if (t.intValue() > result.intValue()) {
                    result = t;
                }
            } else if (n.getTemporalType() == TemporalType.TERMINAL) {
                if (result == null) {
                    result = timeSteps;
                } else if (timeSteps.intValue() > result.intValue()) {
                    result = timeSteps;
                }
            }
        }
        return result;
    }
    /**
     * Result is clamped at zero, so a small negative value from the entropy differences comes back
     * as 0.
     */
    public static double mutualInformation(Distribution joint, List<VariableContext> x, List<VariableContext> y, List<VariableContext> z, boolean inBits) {
        return mutualInformationNonNegative(joint, x, y, z, inBits);
    }

    private static double mutualInformationNonNegative(Distribution joint, List<VariableContext> x, List<VariableContext> y, List<VariableContext> z, boolean inBits) {
        CLGaussian g = joint instanceof CLGaussian ? (CLGaussian) joint : null;
        if (g != null) {
            return Math.max(0.0d, gaussianMutualInformation(g, x, y, z, inBits));
        }
        return Math.max(0.0d, discreteMutualInformation((Table) joint, x, y, z, inBits));
    }

    public static double mutualInformation(Distribution joint, VariableContext x, VariableContext y, boolean inBits) {
        return mutualInformationNonNegative(joint, Arrays.asList(x), Arrays.asList(y), null, inBits);
    }

    /**
     * With z, uses I(X;Y|Z) = H(Z,X) + H(Z,Y) - H(X,Y,Z) - H(Z), the entropy of the whole joint
     * standing for H(X,Y,Z). Without z, H(X) + H(Y) - H(joint): two independent fair bits give 1 +
     * 1 - 2 = 0, two identical fair bits give 1 + 1 - 1 = 1 bit.
     */
    private static double discreteMutualInformation(Table joint, List<VariableContext> x, List<VariableContext> y, List<VariableContext> z, boolean inBits) {
        double result;
        checkMutualInformationArgs(joint, x, y, z);
        if (z != null && z.size() > 0) {
            double hXYZ = entropy(joint, null, inBits);
            List<VariableContext> zx = new ArrayList<>();
            zx.addAll(z);
            zx.addAll(x);
            Table zxTable = new Table(zx);
            zxTable.marginalize(joint);
            Double hZX = entropy(zxTable, null, inBits);
            List<VariableContext> zy = new ArrayList<>();
            zy.addAll(z);
            zy.addAll(y);
            Table zyTable = new Table(zy);
            zyTable.marginalize(joint);
            Double hZY = entropy(zyTable, null, inBits);
            Table zTable = new Table(z);
            zTable.marginalize(joint);
            Double hZ = entropy(zTable, null, inBits);
            result = (hZX + hZY) - hXYZ - hZ;
        } else {
            if (z != null && z.size() > 0) {
                throw new IllegalStateException();
            }
            Table xTable = new Table(x);
            xTable.marginalize(joint);
            Table yTable = new Table(y);
            yTable.marginalize(joint);
            result = ((entropy(xTable, null, inBits) + entropy(yTable, null, inBits)) - entropy(joint, null, inBits));
        }
        return result;
    }

    /**
     * Checks run in a fixed order: nulls, empty x or y, joint variables that are tails or not
     * PROBABILITY, membership of x, y and z in the joint, and then that the three sets do not
     * overlap.
     */
    private static void checkMutualInformationArgs(Distribution joint, List<VariableContext> x, List<VariableContext> y, List<VariableContext> z) {
        if (joint == null) {
            throw new NullPointerException("joint");
        }
        if (x == null) {
            throw new NullPointerException("x");
        }
        if (y == null) {
            throw new NullPointerException("y");
        }
        if (x.size() == 0) {
            throw new IllegalArgumentException("x cannot be empty");
        }
        if (y.size() == 0) {
            throw new IllegalArgumentException("y cannot be empty");
        }
        for (VariableContext v : joint.getSortedVariables()) {
            if (v.getHeadTail() != HeadTail.HEAD) {
                throw new UnsupportedOperationException("Mutual information & conditional mutual information require the joint distribution which cannot have tail variables.");
            }
            if (v.getVariable().getKind() != VariableKind.PROBABILITY) {
                throw new UnsupportedOperationException("Mutual information not supported for decision or utility nodes");
            }
        }
        for (VariableContext v : x) {
            int jointIndex = joint.getSortedVariables().indexOf(v, false);
            if (jointIndex < 0) {
                throw new IllegalArgumentException("x was not found in joint");
            }
        }
        for (VariableContext v : y) {
            int jointIndex = joint.getSortedVariables().indexOf(v, false);
            if (jointIndex < 0) {
                throw new IllegalArgumentException("y was not found in joint");
            }
            if (x.contains(v)) {
                throw new IllegalArgumentException("x and y must be distinct");
            }
        }
        if (z != null) {
            for (VariableContext v : z) {
                int jointIndex = joint.getSortedVariables().indexOf(v, false);
                if (jointIndex < 0) {
                    throw new IllegalArgumentException("z was not found in joint");
                }
                if (x.contains(v) || y.contains(v)) {
                    throw new IllegalArgumentException("x, y and z must be distinct");
                }
            }
        }
    }

    /**
     * Same identities as the discrete version, with each marginal built as a CLGaussian and
     * measured by gaussianEntropy.
     */
    private static double gaussianMutualInformation(CLGaussian joint, List<VariableContext> x, List<VariableContext> y, List<VariableContext> z, boolean inBits) {
        double result;
        checkMutualInformationArgs(joint, x, y, z);
        if (z != null && z.size() > 0) {
            double hXYZ = gaussianEntropy(joint, null, inBits);
            List<VariableContext> zx = new ArrayList<>();
            zx.addAll(z);
            zx.addAll(x);
            CLGaussian zxGaussian = new CLGaussian(zx);
            zxGaussian.marginalize(joint);
            Double hZX = gaussianEntropy(zxGaussian, null, inBits);
            List<VariableContext> zy = new ArrayList<>();
            zy.addAll(z);
            zy.addAll(y);
            CLGaussian zyGaussian = new CLGaussian(zy);
            zyGaussian.marginalize(joint);
            Double hZY = gaussianEntropy(zyGaussian, null, inBits);
            CLGaussian zGaussian = new CLGaussian(z);
            zGaussian.marginalize(joint);
            Double hZ = gaussianEntropy(zGaussian, null, inBits);
            result = (hZX + hZY) - hXYZ - hZ;
        } else {
            if (z != null && z.size() > 0) {
                throw new IllegalStateException();
            }
            CLGaussian xGaussian = new CLGaussian(x);
            xGaussian.marginalize(joint);
            CLGaussian yGaussian = new CLGaussian(y);
            yGaussian.marginalize(joint);
            Double hX = gaussianEntropy(xGaussian, null, inBits);
            // A degenerate marginal with entropy -Infinity returns 0 at once instead of entering
            // the sum with an infinite entropy.
            if (isNegativeInfinity(hX.doubleValue())) {
                return 0.0d;
            }
            Double hY = gaussianEntropy(yGaussian, null, inBits);
            if (isNegativeInfinity(hY.doubleValue())) {
                return 0.0d;
            }
            result = (hX.doubleValue() + hY.doubleValue()) - gaussianEntropy(joint, null, inBits);
        }
        return result;
    }

    static boolean isPositiveDefinite(CLGaussian g, int t) {
        return isPositiveDefiniteAbove(g, t, 0.0d);
    }

    /**
     * Runs a Cholesky factorization and returns false as soon as a squared pivot is not above min;
     * variances come from getVariance and off-diagonal terms from getCovariance. For
     * [[1,2],[2,1]], L10 = 2 and the second pivot is 1 - 4 = -3, so the answer is false.
     */
    static boolean isPositiveDefiniteAbove(CLGaussian g, int t, double min) {
        if (min < 0.0d) {
            throw new IllegalArgumentException();
        }
        double[][] l = new double[g.getSortedContinuousHead().size()][];
        for (int i = 0; i < l.length; i++) {
            // Rows of length i + 1 hold only the lower triangle, which is all the factorization
            // reads back.
            l[i] = new double[i + 1];
        }
        for (int i = 0; i < l.length; i++) {
            double[] ii = l[i];
            double sum = 0.0d;
            for (int j = 0; j < i; j++) {
                double[] jj = l[j];
                double sum2 = 0.0d;
                for (int k = 0; k < j; k++) {
                    sum2 += jj[k] * ii[k];
                }
                ii[j] = (g.getCovariance(t, i, j) - sum2) / jj[j];
                sum += ii[j] * ii[j];
            }
            double d = g.getVariance(t, i) - sum;
            if (d > min) {
                ii[i] = Math.sqrt(d);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Twice the sum of the logs of the diagonal; for the factor of [[4,2],[2,5]] with diagonal 2
     * and 2 this is 2 (ln 2 + ln 2) = ln 16, and 20 - 4 = 16. A zero diagonal entry makes the sum
     * -Infinity.
     */
    static double logDiagonalSum(double[][] c) {
        double sum = 0.0d;
        for (int i = 0; i < c.length; i++) {
            sum += Math.log(c[i][i]);
        }
        return 2.0d * sum;
    }

    /**
     * The flag is set by cholesky, so callers learn from it whether the determinant comes from a
     * true factorization.
     */
    static double logDeterminantSpd(double[][] c, ValueHolder<Boolean> symmetricPositiveDefinite) {
        return logDiagonalSum(cholesky(c, symmetricPositiveDefinite));
    }
    // Inverts c via its Cholesky factor; the SPD flag and the factor are stored in spdAndFactor.
    static double[][] invertSpd(double[][] c, Pair<Boolean, double[][]> spdAndFactor) {
        // The result is meaningful only when the flag is true; a zero pivot would make the
        // divisions below produce Infinity or NaN, and gaussianKl checks the flag before using the
        // inverse.
        ValueHolder<Boolean> spd = new ValueHolder<>();
        spdAndFactor.second = cholesky(c, spd);
        spdAndFactor.first = spd.value;
        double[][] l = spdAndFactor.second;
        double[][] result = new double[l.length][];
        int N = result.length;
        for (int i = 0; i < N; i++) {
            result[i] = new double[N];
            result[i][i] = 1.0d;
        }
        for (int d = 0; d < N; d++) {
            double[] ii = result[d];
            double[] li = l[d];
            double dd = li[d];
            for (int j = 0; j < N; j++) {
                for (int k = 0; k < d; k++) {
                    ii[j] = ii[j] - (result[k][j] * li[k]);
                }
                ii[j] = ii[j] / dd;
            }
        }
        // Back substitution solves L' X = Y in place from the last row up; rows below d are
        // already final when row d reads them, and l[k][d] reads column d of L.
        for (int d = N - 1; d >= 0; d--) {
            double[] ii = result[d];
            double dd = l[d][d];
            for (int j = 0; j < N; j++) {
                for (int k = d + 1; k < N; k++) {
                    ii[j] = ii[j] - (result[k][j] * l[k][d]);
                }
                ii[j] = ii[j] / dd;
            }
        }
        return result;
    }

    /**
     * Reads only the diagonal and the lower triangle of c, so the upper triangle is ignored and
     * symmetry is assumed. Rows are jagged, row i holding i + 1 entries. A pivot that is not
     * positive clears the flag and stores 0, and the loop still goes on.
     */
    static double[][] cholesky(double[][] c, ValueHolder<Boolean> symmetricPositiveDefinite) {
        double[][] l = new double[c.length][];
        for (int i = 0; i < l.length; i++) {
            l[i] = new double[i + 1];
        }
        symmetricPositiveDefinite.value = true;
        for (int i = 0; i < l.length; i++) {
            double[] ii = l[i];
            double[] viPtr = c[i];
            double sum = 0.0d;
            for (int j = 0; j < i; j++) {
                double[] jj = l[j];
                double sum2 = 0.0d;
                for (int k = 0; k < j; k++) {
                    sum2 += jj[k] * ii[k];
                }
                ii[j] = (viPtr[j] - sum2) / jj[j];
                sum += ii[j] * ii[j];
            }
            double d = c[i][i] - sum;
            if (d > 0.0d) {
                ii[i] = Math.sqrt(d);
            } else {
                symmetricPositiveDefinite.value = false;
                ii[i] = 0.0d;
            }
        }
        return l;
    }
}
