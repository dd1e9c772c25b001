/*
 * Looks up the DistributionSpecification of a node and order, and builds the groups that the
 * clustering initialisation works on. createGroups picks each discrete variable that is to be
 * initialised but was never observed (no hard or soft evidence in the global statistics), with the
 * observed variables of its own node and of the nodes linked to it; createParameters turns those
 * groups into the vector layout EvidenceStatisticsReader reads, and stateCounts gives the number of
 * clusters of each group, the state count of its variable.
 */
package com.selreto.learning.parameters;

import com.selreto.CLGaussian;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;
import com.selreto.VariableValueType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class DistributionSpecifications
{
    private final Map<Node, Map<Integer, DistributionSpecification>> specifications = new HashMap<>();

    public DistributionSpecifications(List<DistributionSpecification> specifications)
    {
        for (DistributionSpecification specification : specifications)
        {
            this.specifications.computeIfAbsent(specification.getNode(), n -> new HashMap<>()).put(specification.getOrder(), specification);
        }
    }

    /**
     * The specification for the node and temporal order, or null when there is none.
     */
    public final DistributionSpecification getSpecification(Node node, int order)
    {
        Map<Integer, DistributionSpecification> byOrder = specifications.get(node);
        return byOrder == null ? null : byOrder.get(order);
    }

    /**
     * One group per discrete variable that is to be initialised and was never observed, holding
     * the observed continuous and discrete variables of its own node and of its parent and child
     * nodes. A variable with no observed neighbour gets no group.
     */
    public static NamedVariableGroup[] createGroups(
        Network network,
        LearningStatistics statistics,
        DistributionSpecifications specifications,
        ParameterAccumulator2 accumulator,
        ParameterLearningOptions options)
    {
        List<NamedVariableGroup> groups = new ArrayList<>();
        for (int nodeIndex = 0; nodeIndex < network.getNodes().size(); nodeIndex++)
        {
            Node node = network.getNodes().get(nodeIndex);
            if (XmlNumbers.isExcluded(node, true))
            {
                continue;
            }
            for (Variable variable : node.getVariables())
            {
                if (variable.getValueType() != VariableValueType.DISCRETE)
                {
                    continue;
                }
                if (!isLatent(node, variable, statistics, specifications, accumulator, options))
                {
                    continue;
                }

                Set<Node> neighbours = new LinkedHashSet<>();
                neighbours.add(node);
                for (Link link : node.getLinksIn())
                {
                    neighbours.add(link.getFrom());
                }
                for (Link link : node.getLinksOut())
                {
                    neighbours.add(link.getTo());
                }

                List<Variable> continuous = new ArrayList<>();
                List<Variable> discrete = new ArrayList<>();
                for (Node neighbour : neighbours)
                {
                    for (Variable other : neighbour.getVariables())
                    {
                        if (other == variable || !isObserved(other, statistics, accumulator))
                        {
                            continue;
                        }
                        if (other.getValueType() == VariableValueType.DISCRETE)
                        {
                            discrete.add(other);
                        }
                        else
                        {
                            continuous.add(other);
                        }
                    }
                }
                if (continuous.isEmpty() && discrete.isEmpty())
                {
                    continue;
                }
                groups.add(new NamedVariableGroup(variable, continuous, discrete));
            }
        }
        return groups.toArray(new NamedVariableGroup[groups.size()]);
    }

    /**
     * The vector layout of each group. With standardize, each continuous value is centred on its
     * global mean and divided by its global standard deviation (1 when the variance is unknown or
     * zero); otherwise values are used as read.
     */
    public static VariableGroup[] createParameters(
        NamedVariableGroup[] groups,
        LearningStatistics statistics,
        ParameterAccumulator2 accumulator,
        boolean standardize)
    {
        VariableGroup[] result = new VariableGroup[groups.length];
        for (int g = 0; g < groups.length; g++)
        {
            NamedVariableGroup group = groups[g];
            Variable[] continuous = group.continuous.toArray(new Variable[group.continuous.size()]);
            Variable[] discrete = group.discrete.toArray(new Variable[group.discrete.size()]);
            double[] means = new double[continuous.length];
            double[] deviations = new double[continuous.length];
            for (int i = 0; i < continuous.length; i++)
            {
                Double mean = null;
                Double variance = null;
                if (standardize)
                {
                    ParameterAccumulator statisticsOf = findStatistics(continuous[i], statistics, accumulator);
                    if (statisticsOf != null)
                    {
                        int index = ownIndex(((CLGaussian)statisticsOf.getDistribution()).getSortedContinuousHead(), continuous[i]);
                        mean = statisticsOf.getMean(index);
                        variance = statisticsOf.getVariance(index);
                    }
                }
                means[i] = mean != null ? mean : 0.0;
                deviations[i] = variance != null && variance > 0 ? Math.sqrt(variance) : 1.0;
            }
            result[g] = new VariableGroup(group.variable, continuous, discrete, means, deviations);
        }
        return result;
    }

    /**
     * The number of clusters of each group: the state count of its variable.
     */
    public static int[] stateCounts(NamedVariableGroup[] groups)
    {
        int[] counts = new int[groups.length];
        for (int g = 0; g < groups.length; g++)
        {
            counts[g] = groups[g].variable.getStates().size();
        }
        return counts;
    }

    private static boolean isLatent(
        Node node,
        Variable variable,
        LearningStatistics statistics,
        DistributionSpecifications specifications,
        ParameterAccumulator2 accumulator,
        ParameterLearningOptions options)
    {
        boolean initialize = false;
        for (NodeDistributionKey key : node.getDistributions().getKeys())
        {
            int order = key.getOrder();
            if (!ParameterLearning.shouldInitialize(specifications, node, order, options.getInitialization()))
            {
                continue;
            }
            ParameterAccumulator statisticsOf = accumulator.getStatistics(node.getIndex(), statistics.distributionIndexes.get(node.getIndex()).get(order));
            if (statisticsOf == null)
            {
                return false;
            }
            int index = ownIndex(statisticsOf.getDistribution().getTable().getSortedVariables(), variable);
            if (statisticsOf.isHard(index) || statisticsOf.isSoft(index))
            {
                return false;
            }
            initialize = true;
        }
        return initialize;
    }

    /**
     * True when the global statistics saw a hard value of a discrete variable, or a value of a
     * continuous one. Without statistics for its node the variable counts as unobserved.
     */
    private static boolean isObserved(Variable variable, LearningStatistics statistics, ParameterAccumulator2 accumulator)
    {
        ParameterAccumulator statisticsOf = findStatistics(variable, statistics, accumulator);
        if (statisticsOf == null)
        {
            return false;
        }
        if (variable.getValueType() == VariableValueType.DISCRETE)
        {
            return statisticsOf.isHard(ownIndex(statisticsOf.getDistribution().getTable().getSortedVariables(), variable));
        }
        return statisticsOf.isObservedHead(ownIndex(((CLGaussian)statisticsOf.getDistribution()).getSortedContinuousHead(), variable));
    }

    /**
     * The global statistics of the first distribution of the variable's node that has them.
     */
    private static ParameterAccumulator findStatistics(Variable variable, LearningStatistics statistics, ParameterAccumulator2 accumulator)
    {
        int nodeIndex = variable.getNode().getIndex();
        for (int index : statistics.distributionIndexes.get(nodeIndex).values())
        {
            ParameterAccumulator statisticsOf = accumulator.getStatistics(nodeIndex, index);
            if (statisticsOf != null)
            {
                return statisticsOf;
            }
        }
        return null;
    }

    /**
     * The position of the variable in its own node's family: the context without a time offset.
     */
    private static int ownIndex(VariableContextCollection contexts, Variable variable)
    {
        for (int i = 0; i < contexts.size(); i++)
        {
            VariableContext context = contexts.get(i);
            if (context.getVariable() == variable && (context.getTime() == null || context.getTime() == 0))
            {
                return i;
            }
        }
        throw new IllegalStateException();
    }
}
