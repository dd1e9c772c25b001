/*
 * Static helpers shared by the structure learning algorithms: subset enumeration, node and score
 * checks, priors and Gaussian fitting from sufficient statistics, family evaluation on a case,
 * Gaussian information measures, link constraint validation and a data scan for missing values.
 */
package com.selreto.learning.structure;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.Network;
import com.selreto.NetworkUtils;
import com.selreto.Node;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;
import com.selreto.VariableValueType;
import com.selreto.data.DefaultReadOptions;
import com.selreto.data.EvidenceReader;
import com.selreto.data.EvidenceReaderCommandFactory;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.EvidenceScope;
import com.selreto.inference.Evidence;
import com.selreto.inference.EvidenceType;
import com.selreto.inference.GaussianStatistics;
import com.selreto.inference.Options;
import com.selreto.learning.parameters.DiscretePriorMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

final class Combinations {

    private Combinations() {
    }

    // ------------------------------------------------------------------ nodes and scores

    /**
     * Whether a node holds function variables. With isSoleVariable only a node with a single
     * function variable counts; otherwise a node counts when its variables are function variables,
     * and a node mixing function and other variables is an error.
     */
    public static boolean isFunctionNode(Node node, boolean isSoleVariable) {
        return NetworkUtils.isFunctionNode(node, isSoleVariable);
    }

    public static boolean isPositiveInfinity(double value) {
        return Double.POSITIVE_INFINITY == value;
    }

    public static boolean isNegativeInfinity(double value) {
        return Double.NEGATIVE_INFINITY == value;
    }

    /**
     * Gets the change between two scores: |x1 - x2|, relative to the larger magnitude unless
     * absolute is set or the change or either value is below 1e-7. NaN or infinite values throw.
     */
    public static double compareScores(double x1, double x2, boolean absolute, boolean finite) {
        return EvidenceScope.relativeDifference(x1, x2, absolute, finite);
    }

    // ------------------------------------------------------------------ subsets

    /**
     * Calls back once for each k-subset of {0, ..., n-1}, in lexicographic order, with the sorted
     * indices. The array passed is reused between calls. There is one empty subset when k is 0 and
     * none when k exceeds n.
     */
    public static void forEachCombination(int n, int k, ResultCallback<int[]> callback) {
        if (n < 0 || k < 0) {
            throw new IllegalArgumentException();
        }
        if (k > n) {
            return;
        }
        int[] result = new int[k];
        for (int a = 0; a < k; a++) {
            result[a] = a;
        }
        callback.accept(result);
        while (true) {
            // the rightmost index that can still move right
            int i = k - 1;
            while (i >= 0 && result[i] == i + n - k) {
                i--;
            }
            if (i < 0) {
                return;
            }
            result[i]++;
            for (int j = i + 1; j < k; j++) {
                result[j] = result[j - 1] + 1;
            }
            callback.accept(result);
        }
    }

    // ------------------------------------------------------------------ priors and fitting

    /**
     * Adds a prior of total weight priorCount to a table of counts, spread over the cells
     * uniformly or, for FREQUENCIES, in proportion to the frequencies table (nothing is added
     * when that table is null or sums to zero).
     */
    public static void applyPriors(Table table, double priorCount, DiscretePriorMethod method, Table frequencies) {
        if (priorCount == 0) {
            return;
        }
        double eachItem = priorCount / table.size();
        if (method == DiscretePriorMethod.UNIFORM) {
            table.addAll(eachItem);
        } else if (method == DiscretePriorMethod.FREQUENCIES) {
            double sum = frequencies != null ? frequencies.sum() : 0.0;
            if (sum != 0.0) {
                for (int i = 0; i < table.size(); i++) {
                    table.set(i, table.get(i) + eachItem * (frequencies.get(i) / sum));
                }
            }
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Gets the prior weight of each discrete row of a Gaussian: the total prior count spread over
     * the rows.
     */
    public static double rowPriorWeight(double priorCount, CLGaussian gaussian) {
        return priorCount / gaussian.getTable().size();
    }

    /**
     * Gets the next ridge when a covariance is not positive definite: 1e-7, then ten times more.
     */
    public static double smooth(double ridge) {
        return ridge == 0.0 ? 1e-07 : ridge * 10.0;
    }

    /**
     * Shrinks a variance estimated from count observations towards a prior variance, weighted by
     * the prior count plus the ridge.
     */
    public static double adjustVariance(double estimate, double count, double priorCount, double ridge, double prior) {
        return EvidenceScope.regularizedVariance(estimate, count, priorCount, ridge, prior);
    }

    /**
     * Sets row index of a Gaussian from sufficient statistics. When the covariance is not positive
     * definite the ridge held in ridgeHolder.ridge is raised (1e-7, then by powers of ten) and
     * the covariances shrunk by it until it is; the ridge used is left in ridgeHolder.ridge.
     */
    public static void optimize(SampleStatistics meanStatistics, SampleStatistics covarianceStatistics,
            CLGaussian gaussian, int index, double priorWeight, double regularization, boolean useCovariancePrior,
            IndependenceTest ridgeHolder, double varianceFloor, boolean allowNonSpd, ResultFunction<Integer, Double> priorVariance,
            ResultCombiner<Integer, Integer, Double> priorCovariance) {
        Options ridge = new Options();
        ridge.value = ridgeHolder.ridge;
        try {
            EvidenceScope.updateGaussianStats(asStatistics(meanStatistics), asStatistics(covarianceStatistics), gaussian, index, priorWeight,
                    regularization, useCovariancePrior, ridge, varianceFloor, allowNonSpd, priorVariance::apply, priorCovariance::combine);
        } finally {
            ridgeHolder.ridge = ridge.value;
        }
    }

    private static GaussianStatistics asStatistics(final SampleStatistics statistics) {
        return new GaussianStatistics() {
            public double getMean(int row) { return statistics.getMean(row); }
            public double getVariance(int row) { return statistics.getVariance(row); }
            public double getCovariance(int index1, int index2) { return statistics.getCovariance(index1, index2); }
            public double getLogScale() { return statistics.getLogTotalWeight(); }
            public boolean isFinite() { return statistics.isValid(); }
            public int getSize() { return statistics.getSize(); }
        };
    }

    // ------------------------------------------------------------------ evaluation on a case

    /**
     * Instantiates a family distribution with the hard evidence of a case (each variable at its
     * time, shifted by time unless ignoreTimeOffset). The result is normalized; scale receives the
     * normalizing sum and its log, so for a fully observed family log P(case) = scale.second +
     * log(result.getTable().get(0)). Without any evidence the distribution itself is returned with a
     * scale of 1. Soft evidence is not applied.
     */
    public static Distribution evaluate(Node node, Distribution distribution, Evidence evidence, Integer time, boolean ignoreTimeOffset, Pair<Double, Double> scale) {
        scale.first = 1.0;
        scale.second = 0.0;
        Integer offset = ignoreTimeOffset ? null : time;
        VariableContextCollection sorted = distribution.getSortedVariables();
        Double[] values = new Double[sorted.size()];
        int observed = 0;
        for (int i = 0; i < values.length; i++) {
            VariableContext vc = sorted.get(i);
            Integer t = vc.getTime();
            if (t != null && offset != null) {
                t = t + offset;
            }
            values[i] = evidence.get(vc.getVariable(), t);
            if (values[i] != null) {
                observed++;
            }
        }
        if (observed == 0) {
            return distribution;
        }
        Distribution result = distribution.instantiate(values);
        double sum = result.getTable().sum();
        if (sum > 0.0) {
            result.getTable().normalize();
            scale.first = sum;
            scale.second = Math.log(sum);
        }
        return result;
    }

    // ------------------------------------------------------------------ Gaussian measures

    /**
     * Gets count times the covariance matrix of row 0 of a Gaussian (the matrix of sums of squares
     * and products for count observations); countOut receives count.
     */
    public static double[][] covarianceMatrix(CLGaussian gaussian, double count, Holder<Double> countOut) {
        double[][] result = covariance(gaussian, 0);
        for (double[] row : result) {
            for (int j = 0; j < row.length; j++) {
                row[j] *= count;
            }
        }
        if (countOut != null) {
            countOut.value = count;
        }
        return result;
    }

    /**
     * Gets the conditional mutual information I(X; Y | Z) of a joint conditional linear Gaussian
     * (heads only), as H(X,Z) + H(Y,Z) - H(X,Y,Z) - H(Z). Each entropy is that of the marginal over
     * the set: exact for the discrete part, and for continuous variables that of the Gaussian of each
     * discrete row, where discrete variables left out are summed out by moment matching (so the
     * value approximates the mixture). Negative values are returned as 0.
     *
     * @param inBits bits instead of nats.
     */
    public static Double conditionalMutualInformation(CLGaussian joint, List<VariableContext> x, List<VariableContext> y, List<VariableContext> z, boolean inBits) {
        List<VariableContext> none = new ArrayList<VariableContext>();
        List<VariableContext> zs = z != null ? z : none;
        List<VariableContext> xz = new ArrayList<VariableContext>(zs);
        xz.addAll(x);
        List<VariableContext> yz = new ArrayList<VariableContext>(zs);
        yz.addAll(y);
        List<VariableContext> xyz = new ArrayList<VariableContext>(xz);
        xyz.addAll(y);
        double result = entropy(joint, xz) + entropy(joint, yz) - entropy(joint, xyz) - (zs.size() > 0 ? entropy(joint, zs) : 0.0);
        if (Double.isNaN(result) || result < 0.0) {
            return 0.0;
        }
        return inBits ? result / Math.log(2) : result;
    }

    // entropy in nats of the marginal of joint over the contexts
    private static double entropy(CLGaussian joint, List<VariableContext> contexts) {
        boolean continuous = false;
        for (VariableContext vc : contexts) {
            if (vc.getVariable().getValueType() == VariableValueType.CONTINUOUS) {
                continuous = true;
            }
        }
        if (!continuous) {
            Table table = new Table(contexts);
            table.marginalize(joint);
            return tableEntropy(table);
        }
        CLGaussian marginal = new CLGaussian(contexts);
        marginal.marginalize(joint);
        Table table = marginal.getTable();
        int k = marginal.getSortedContinuousHead().size();
        double result = tableEntropy(table);
        for (int r = 0; r < table.size(); r++) {
            double p = table.get(r);
            if (p > 0.0) {
                // entropy of a k-dimensional normal: (k ln(2 pi e) + ln det S) / 2
                result += p * 0.5 * (k * Math.log(2.0 * Math.PI * Math.E) + logDeterminant(covariance(marginal, r)));
            }
        }
        return result;
    }

    private static double tableEntropy(Table table) {
        double result = 0.0;
        for (int i = 0; i < table.size(); i++) {
            double p = table.get(i);
            if (p > 0.0) {
                result -= p * Math.log(p);
            }
        }
        return result;
    }

    private static double[][] covariance(CLGaussian gaussian, int row) {
        int k = gaussian.getSortedContinuousHead().size();
        double[][] result = new double[k][k];
        for (int i = 0; i < k; i++) {
            for (int j = 0; j < k; j++) {
                result[i][j] = gaussian.getCovariance(row, i, j);
            }
        }
        return result;
    }

    // log determinant by Cholesky; -Infinity when the matrix is not positive definite
    private static double logDeterminant(double[][] a) {
        int n = a.length;
        double[][] lower = new double[n][n];
        double result = 0.0;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j <= i; j++) {
                double s = a[i][j];
                for (int m = 0; m < j; m++) {
                    s -= lower[i][m] * lower[j][m];
                }
                if (i == j) {
                    if (!(s > 0.0)) {
                        return Double.NEGATIVE_INFINITY;
                    }
                    lower[i][i] = Math.sqrt(s);
                    result += Math.log(s);
                } else {
                    lower[i][j] = s / lower[j][j];
                }
            }
        }
        return result;
    }

    // ------------------------------------------------------------------ constraints and data

    /**
     * Checks that link constraints only reference nodes of the network and, unless allowOtherNodes,
     * only nodes included in learning.
     */
    public static void validateLinkConstraints(Network network, Set<Node> nodes, List<LinkConstraint> constraints, boolean allowOtherNodes) {
        for (LinkConstraint constraint : constraints) {
            if (constraint.getA().getNetwork() != network || constraint.getB().getNetwork() != network) {
                throw new IllegalArgumentException("One or more link constraints reference nodes from a different network.");
            }
            if (!allowOtherNodes && (!nodes.contains(constraint.getA()) || !nodes.contains(constraint.getB()))) {
                throw new IllegalArgumentException("One or more link constraints reference nodes that are not included in learning.");
            }
        }
    }

    /**
     * Reads the data once and tells whether any case lacks a value for one of the variables, so the
     * missing values must be inferred.
     *
     * @param latent receives, when reportLatent is set, the variables without a value in any case.
     * @param softIsObserved whether soft evidence counts as a value (otherwise it counts as missing).
     * @param reportLatent whether to fill latent.
     * @param requireCases whether data without any case is an error.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static boolean requiresInference(Network network, List<Variable> variables, EvidenceReaderCommandFactory factory, List latent,
            boolean softIsObserved, boolean reportLatent, boolean requireCases) {
        boolean[] seen = new boolean[variables.size()];
        boolean missing = false;
        boolean any = false;
        Evidence evidence = new DefaultEvidence(network);
        DefaultReadOptions readOptions = new DefaultReadOptions();
        EvidenceReader reader = null;
        try {
            reader = factory.create(network).executeReader();
            while (reader.read(evidence, readOptions)) {
                any = true;
                for (int i = 0; i < seen.length; i++) {
                    EvidenceType type = evidence.getEvidenceType(variables.get(i));
                    if (type == EvidenceType.HARD || (softIsObserved && type == EvidenceType.SOFT)) {
                        seen[i] = true;
                    } else {
                        missing = true;
                    }
                }
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        if (!any && requireCases) {
            throw new IllegalStateException("Zero records were detected.");
        }
        if (reportLatent) {
            for (int i = 0; i < seen.length; i++) {
                if (!seen[i]) {
                    latent.add(variables.get(i));
                }
            }
        }
        return missing;
    }
}
