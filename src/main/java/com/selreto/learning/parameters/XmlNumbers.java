/*
 * Static helpers of parameter learning. The first group converts numbers, booleans and the discrete
 * prior method to and from XML attribute text, using the XML Schema forms (INF, -INF, NaN, true,
 * false, 1, 0). The second group works on networks and distributions: it reads evidence, spots
 * function nodes, copies a distribution onto another network's variables, sets the noisy-or-max
 * table of a noisy node and expands a noisy node into one node per parent. The last group holds
 * the numeric rules of the EM loop: relative and maximum change between iterations, normal
 * samples, the ridge escalation and the fit of a CLGaussian state from sufficient statistics.
 */
package com.selreto.learning.parameters;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.NoisyType;
import com.selreto.Table;
import com.selreto.TableIterator;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;
import com.selreto.VariableKind;
import com.selreto.data.EvidenceReader;
import com.selreto.data.ReadOptions;
import com.selreto.inference.DecisionAlgorithm;
import com.selreto.inference.Evidence;
import com.selreto.inference.EvidenceScope;
import com.selreto.inference.GaussianStatistics;
import com.selreto.inference.Options;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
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
        return value == null || value.isEmpty();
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
        String text = trim(value).toString();
        switch (text)
        {
            case "NaN":
                return Double.NaN;
            case "INF":
                return Double.POSITIVE_INFINITY;
            case "-INF":
                return Double.NEGATIVE_INFINITY;
            default:
                // Java would also accept "Infinity" and a trailing type letter, which XML does not
                if (text.isEmpty() || !isNumberChar(text.charAt(0)) || !isNumberChar(text.charAt(text.length() - 1)))
                {
                    throw new NumberFormatException(text);
                }
                return Double.parseDouble(text);
        }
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
        if (Double.isNaN(value))
        {
            return "NaN";
        }
        if (value == Double.POSITIVE_INFINITY)
        {
            return "INF";
        }
        if (value == Double.NEGATIVE_INFINITY)
        {
            return "-INF";
        }
        // shortest text that reads back to the same double
        return Double.toString(value);
    }

    public static String format(double value)
    {
        return formatDouble(value);
    }

    public static String formatBoolean(boolean value)
    {
        return value ? "true" : "false";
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
        try (Reader reader = new InputStreamReader(stream, charsetName))
        {
            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1)
            {
                builder.append(buffer, 0, count);
            }
            return builder.toString();
        }
        catch (IOException ex)
        {
            throw new RuntimeException(ex);
        }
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

    private static boolean isNumberChar(char ch)
    {
        return (ch >= '0' && ch <= '9') || ch == '+' || ch == '-' || ch == '.';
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
        if (isSoleVariable)
        {
            return node.getVariables().size() == 1 && node.getVariables().get(0).getKind() == VariableKind.FUNCTION;
        }
        int count = 0;
        for (Variable v : node.getVariables())
        {
            if (v.getKind() == VariableKind.FUNCTION)
            {
                count++;
            }
        }
        if (count > 0 && count != node.getVariables().size())
        {
            throw new IllegalStateException();
        }
        return count > 0;
    }

    /**
     * Copies the values of source into destination, whose variables are the images of the source
     * variables under variableMap and may sort in another order.
     */
    public static void copyDistribution(Distribution source, Distribution destination, Map<Variable, Variable> variableMap)
    {
        int[] sourceToDestination = mapContextIndices(source.getTable().getSortedVariables(), destination.getTable().getSortedVariables(), variableMap);
        VariableContext[] newContexts = new VariableContext[destination.getTable().getSortedVariables().size()];
        for (int i = 0; i < newContexts.length; i++)
        {
            newContexts[i] = destination.getTable().getSortedVariables().get(sourceToDestination[i]);
        }

        TableIterator iterator = new TableIterator(destination.getTable(), Arrays.asList(newContexts));

        CLGaussian sourceGaussian = source instanceof CLGaussian ? (CLGaussian)source : null;
        CLGaussian destinationGaussian = destination instanceof CLGaussian ? (CLGaussian)destination : null;
        int[] headMap = null;
        int[] tailMap = null;
        if (sourceGaussian != null)
        {
            headMap = mapContextIndices(sourceGaussian.getSortedContinuousHead(), destinationGaussian.getSortedContinuousHead(), variableMap);
            tailMap = mapContextIndices(sourceGaussian.getSortedContinuousTail(), destinationGaussian.getSortedContinuousTail(), variableMap);
        }

        for (int i = 0; i < source.getTable().size(); i++)
        {
            iterator.setValue(source.getTable().get(i));

            if (sourceGaussian != null)
            {
                int row = iterator.getTableRow();
                for (int h = 0; h < headMap.length; h++)
                {
                    destinationGaussian.setMean(row, headMap[h], sourceGaussian.getMean(i, h));
                    for (int h2 = h; h2 < headMap.length; h2++)
                    {
                        destinationGaussian.setCovariance(row, headMap[h], headMap[h2], sourceGaussian.getCovariance(i, h, h2));
                    }
                    for (int t = 0; t < tailMap.length; t++)
                    {
                        destinationGaussian.setWeight(row, headMap[h], tailMap[t], sourceGaussian.getWeight(i, h, t));
                    }
                }
            }

            iterator.increment();
        }
    }

    private static int[] mapContextIndices(VariableContextCollection source, VariableContextCollection destination, Map<Variable, Variable> variableMap)
    {
        if (source.size() != destination.size())
        {
            throw new IllegalStateException();
        }
        int[] result = new int[source.size()];
        for (int i = 0; i < source.size(); i++)
        {
            VariableContext context = source.get(i);
            result[i] = destination.indexOf(variableMap.get(context.getVariable()), context.getTime());
        }
        return result;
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

    /**
     * Adds to the network one copy of the noisy node per parent, linked from that parent and
     * holding the parent's part of the noisy distribution, and lists the copies in leafNodes.
     * @return The copies by parent name.
     */
    public static Map<String, Node> expandNodes(Node node, Network network, List<Node> leafNodes, IdGenerator idGenerator)
    {
        Map<String, Node> copies = new HashMap<String, Node>();

        for (Link link : node.getLinksIn())
        {
            Map<Variable, Variable> copyToOriginal = new HashMap<Variable, Variable>();
            Node from = link.getFrom();

            Node copy = node.copy();
            copy.getDistributionOptions().setNoisyType(NoisyType.NONE);
            copy.setName(from.getName() + " - " + node.getName() + "_" + idGenerator.nextId());

            for (int i = 0; i < copy.getVariables().size(); i++)
            {
                Variable variable = copy.getVariables().get(i);
                variable.setName(from.getName() + " - " + variable.getName() + "_" + idGenerator.nextId());
                variable.setExpressionAlias(null);
                copyToOriginal.put(variable, node.getVariables().get(i));
            }

            network.getNodes().add(copy);
            network.getLinks().add(new Link(from, copy));

            copy.newDistribution();

            NodeDistributionKey key = node.getDistributionOptions().getNoisyType() == NoisyType.NONE ? new NodeDistributionKey() : new NodeDistributionKey(0, from);
            Distribution source = node.getDistributions().get(key);

            if (source != null)
            {
                Distribution target = copy.newDistribution();

                // read the source in the order of the copy's variables
                List<Variable> variables = new ArrayList<Variable>();
                for (int i = 0; i < target.getTable().getSortedVariables().size(); i++)
                {
                    Variable variable = target.getSortedVariables().get(i).getVariable();
                    Variable original = copyToOriginal.get(variable);
                    variables.add(original != null ? original : variable);
                }

                TableIterator iterator = new TableIterator(source.getTable(), variables, null);
                CLGaussian sourceGaussian = source instanceof CLGaussian ? (CLGaussian)source : null;
                CLGaussian targetGaussian = target instanceof CLGaussian ? (CLGaussian)target : null;

                for (int row = 0; row < target.getTable().size(); row++)
                {
                    target.getTable().set(row, iterator.getValue());

                    if (targetGaussian != null)
                    {
                        if (sourceGaussian.getMean(row, 0) != 0)
                        {
                            throw new UnsupportedOperationException("Non zero mean on leaf utility not supported by the [" + DecisionAlgorithm.SINGLE_POLICY_UPDATING_LIGHT + "] algorithm");
                        }
                        if (sourceGaussian.getVariance(row, 0) != 0)
                        {
                            throw new UnsupportedOperationException("Non zero variance on leaf utility not supported by the [" + DecisionAlgorithm.SINGLE_POLICY_UPDATING_LIGHT + "] algorithm");
                        }
                        if (node.getVariables().size() != 1)
                        {
                            throw new UnsupportedOperationException("Expected only 1 variable in leaf utility");
                        }
                        if (from.getVariables().size() != 1)
                        {
                            throw new UnsupportedOperationException("Multi-variable nodes not supported as parents of leaf utility nodes with the [" + DecisionAlgorithm.SINGLE_POLICY_UPDATING_LIGHT + "] algorithm");
                        }
                        int weightIndex = sourceGaussian.getSortedContinuousTail().indexOf(from.getVariables().get(0));

                        // the copy has a single parent, so it takes the weight of that parent
                        targetGaussian.setWeight(row, 0, 0, sourceGaussian.getWeight(row, 0, weightIndex));
                    }

                    iterator.increment();
                }

                copy.setDistribution(target);
            }

            leafNodes.add(copy);
            copies.put(from.getName(), copy);
        }

        return copies;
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
