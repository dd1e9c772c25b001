/*
 * Static helpers of parameter learning. The first group converts numbers, booleans and the discrete
 * prior method to and from XML attribute text, using the XML Schema forms (INF, -INF, NaN, true,
 * false, 1, 0). The second group works on networks and distributions: it reads evidence, spots
 * function nodes, copies a distribution onto another network's variables and sets the noisy-or-max
 * table of a noisy node (through inference's EvidenceScope). The last group holds
 * the numeric rules of the EM loop: relative and maximum change between iterations, normal
 * samples, the ridge escalation and the fit of a CLGaussian state from sufficient statistics.
 */
package com.selreto.learning.parameters;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.NetworkUtils;
import com.selreto.Node;
import com.selreto.NoisyType;
import com.selreto.Variable;
import com.selreto.data.EvidenceReader;
import com.selreto.data.ReadOptions;
import com.selreto.inference.Evidence;
import com.selreto.inference.EvidenceScope;
import com.selreto.inference.GaussianStatistics;
import com.selreto.inference.Options;

import java.io.InputStream;
import java.util.Map;
import java.util.Random;

final class XmlNumbers
{
    private XmlNumbers()
    {
    }

    // XML text

    public static boolean isNullOrEmpty(String value)
    {
        return NetworkUtils.isNullOrEmpty(value);
    }

    /**
     * True when an optional attribute is absent or empty.
     */
    public static boolean isMissing(String value)
    {
        return isNullOrEmpty(value);
    }

    /**
     * True when the text is absent or holds only XML white space.
     */
    public static boolean isBlank(String value)
    {
        return value == null || trim(value).length() == 0;
    }

    public static int parseInt(CharSequence value)
    {
        return Integer.parseInt(trim(value).toString());
    }

    public static long parseLong(CharSequence value)
    {
        return Long.parseLong(trim(value).toString());
    }

    public static double parseDouble(CharSequence value)
    {
        return NetworkUtils.parseDouble(value);
    }

    public static double parse(CharSequence value)
    {
        return parseDouble(value);
    }

    public static boolean parseBoolean(CharSequence value)
    {
        String text = trim(value).toString();
        switch (text)
        {
            case "true":
            case "1":
                return true;
            case "false":
            case "0":
                return false;
            default:
                throw new IllegalArgumentException(String.format("[%s] is not a valid boolean.", text));
        }
    }

    public static String formatDouble(double value)
    {
        return NetworkUtils.formatDouble(value);
    }

    public static String format(double value)
    {
        return formatDouble(value);
    }

    public static String formatBoolean(boolean value)
    {
        return NetworkUtils.formatBoolean(value);
    }

    public static String formatDiscretePriorMethod(DiscretePriorMethod value)
    {
        switch (value)
        {
            case UNIFORM:
                return "uniform";
            case FREQUENCIES:
                return "frequencies";
            default:
                throw new IllegalStateException();
        }
    }

    public static DiscretePriorMethod parseDiscretePriorMethod(String value)
    {
        switch (trim(value).toString())
        {
            case "uniform":
                return DiscretePriorMethod.UNIFORM;
            case "frequencies":
                return DiscretePriorMethod.FREQUENCIES;
            default:
                throw new IllegalArgumentException(String.format("Discrete prior method [%s] not recognized.", value));
        }
    }

    /**
     * Reads the whole stream as text and closes it.
     */
    public static String readText(InputStream stream, String charsetName)
    {
        return NetworkUtils.readStream(stream, charsetName);
    }

    private static CharSequence trim(CharSequence value)
    {
        int start = 0;
        int end = value.length();
        while (start < end && isXmlWhitespace(value.charAt(start)))
        {
            start++;
        }
        while (end > start && isXmlWhitespace(value.charAt(end - 1)))
        {
            end--;
        }
        return value.subSequence(start, end);
    }

    private static boolean isXmlWhitespace(char ch)
    {
        return ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r';
    }

    // Networks and distributions

    public static boolean readEvidence(EvidenceReader reader, Evidence evidence, ReadOptions options)
    {
        return reader.read(evidence, options);
    }

    /**
     * True for a function node, whose distribution is never learned.
     */
    public static boolean isExcluded(Node node, boolean isSoleVariable)
    {
        return isFunctionNode(node, isSoleVariable);
    }

    /**
     * With isSoleVariable, true when the node has a single variable and it is a function variable.
     * Otherwise true when all variables are function variables; a node mixing both kinds throws.
     */
    public static boolean isFunctionNode(Node node, boolean isSoleVariable)
    {
        return NetworkUtils.isFunctionNode(node, isSoleVariable);
    }

    /**
     * Copies the values of source into destination, whose variables are the images of the source
     * variables under variableMap and may sort in another order.
     */
    public static void copyDistribution(Distribution source, Distribution destination, Map<Variable, Variable> variableMap)
    {
        NetworkUtils.copyDistribution(source, destination, variableMap);
    }

    /**
     * Sets the deterministic table of a noisy node: with noisy-or-max the child takes the maximum
     * parent state. A CLGaussian child becomes the plain sum of its continuous parents. Without
     * parents nothing changes.
     */
    public static void setNoisyType(Distribution distribution, NoisyType noisyType)
    {
        EvidenceScope.applyNoisyType(distribution, noisyType);
    }

    // Numeric rules

    /**
     * The change between two parameter values: absolute when asked, or while either value or the
     * difference is below 1e-7; otherwise relative to the larger magnitude.
     * @param finite Unused; infinite values always throw.
     */
    public static double relativeChange(double x1, double x2, boolean absolute, boolean finite)
    {
        return EvidenceScope.relativeDifference(x1, x2, absolute, finite);
    }

    /**
     * The largest change between two distributions of the same shape: absolute for table values,
     * relative for means, covariances and weights.
     */
    public static double maxChange(Distribution a, Distribution b)
    {
        return EvidenceScope.maxDifference(a, b);
    }

    /**
     * Sets first and second to two independent standard normal samples (polar method).
     */
    public static void nextNormal(Random random, Pair<Double, Double> result)
    {
        for (;;)
        {
            double u = random.nextDouble() * 2 - 1;
            double v = random.nextDouble() * 2 - 1;
            double s = u * u + v * v;
            if (s <= 1 && s > 0)
            {
                double multiplier = Math.log(s);
                if (multiplier == Double.NEGATIVE_INFINITY)
                {
                    result.first = 0.0;
                    result.second = 0.0;
                    return;
                }
                multiplier = Math.sqrt(-2 * multiplier / s);
                result.first = u * multiplier;
                result.second = v * multiplier;
                return;
            }
        }
    }

    /**
     * The next ridge value after a fit that was not positive definite.
     */
    public static double regularize(double value)
    {
        return value == 0 ? 1e-07 : value * 10;
    }

    /**
     * True when the covariance of the state is positive definite.
     */
    public static boolean isValidCovariance(CLGaussian gaussian, int index)
    {
        return EvidenceScope.isSpd(gaussian, index);
    }

    /**
     * Fits the means and covariance of one state of a CLGaussian from sufficient statistics. While
     * the covariance is not positive definite the ridge is raised by regularize and the fit
     * repeated; the ridge reached is left in ridge for the next iteration. This is the fit of
     * inference (EvidenceScope.updateGaussianStats): every attempt uses no prior count, no covariance
     * prior and no variance floor, with the ridge as the only regularization: priorWeight,
     * regularization, useCovariancePrior and varianceFloor are accepted but not applied.
     */
    public static void updateStatistics(
        SufficientStatistics meanStatistics,
        SufficientStatistics covarianceStatistics,
        CLGaussian gaussian,
        int index,
        double priorWeight,
        double regularization,
        boolean useCovariancePrior,
        Holder<Double> ridge,
        double varianceFloor,
        boolean allowNonSpd,
        ArrayFactory<Integer, Double> priorVariance,
        Combiner<Integer, Integer, Double> priorCovariance)
    {
        Options holder = new Options();
        holder.value = ridge.value;
        EvidenceScope.updateGaussianStats(moments(meanStatistics), moments(covarianceStatistics), gaussian, index,
            priorWeight, regularization, useCovariancePrior, holder, varianceFloor, allowNonSpd,
            priorVariance::create, priorCovariance::combine);
        ridge.value = holder.value;
    }

    /**
     * The sufficient statistics as the moments the fit in inference reads.
     */
    private static GaussianStatistics moments(SufficientStatistics statistics)
    {
        return new GaussianStatistics()
        {
            public double getMean(int row) { return statistics.getMean(row); }
            public double getVariance(int row) { return statistics.getVariance(row); }
            public double getCovariance(int index1, int index2) { return statistics.getCovariance(index1, index2); }
            public double getLogScale() { return statistics.getLogSupport(); }
            public boolean isFinite() { return statistics.hasSupport(); }
            public int getSize() { return statistics.getVariableCount(); }
        };
    }
}
