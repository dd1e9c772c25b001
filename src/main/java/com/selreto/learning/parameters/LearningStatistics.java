/*
 * Sets up the per-distribution working storage that parameter learning fills, for every node and
 * every distribution of each node in a network. The constructor walks each node's distributions
 * and gets a template for each one from a shared NoisyNodeExpander. From that template it builds
 * four things: a distribution over the parent variables, a statistics distribution over all the
 * variables, an optional experience hyperparameter and a TableAccessor. It stores them at the same
 * [node position][slot] in the parallel arrays. distributionIndexes turns a distribution order
 * into that slot.
 */
package com.selreto.learning.parameters;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.NodeDistributionKind;
import com.selreto.Table;
import com.selreto.TableAccessor;
import com.selreto.VariableContext;
import com.selreto.VariableValueType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class LearningStatistics
{
    
    /**
     * Indexed by the node's position in network.getNodes(), then by the slot that
     * distributionIndexes gives for the distribution order.
     */
    public Distribution[][] statistics;
    /**
     * Stays null unless the options ask to save hyperparameters. Even then, only Table slots are
     * filled, and CLGaussian slots stay null.
     */
    public Distribution[][] hyperparameters;
    /**
     * Per slot, a distribution over only the tail variables of the template, with each one
     * re-marked as HEAD.
     */
    public Distribution[][] parentDistributions;
    public TableAccessor[][] tableAccessors;
    /**
     * One map per node, added in node order. Each map gives the slot for a distribution order, in
     * the order the entries are visited. For example, orders visited as 2 then 0 map to slots 0
     * and 1.
     */
    public List<Map<Integer,Integer>> distributionIndexes;
    /**
     * Keeps one template per node and order, so repeated lookups return the same instance.
     */
    public NoisyNodeExpander expander;
    
    public LearningStatistics(Network network, ParameterLearningOptions options)
    {
        int nodeCount = network.getNodes().size();
        this.parentDistributions = new Distribution[nodeCount][];
        this.statistics = new Distribution[nodeCount][];
        // The outer hyperparameter array exists only in save mode, which matches the null checks
        // on the inner arrays.
        if (options.getSaveHyperparameters())
        {
            this.hyperparameters = new Distribution[nodeCount][];
        }
        this.tableAccessors = new TableAccessor[nodeCount][];

        
        
        // List position i must match node position i, because the maps are fetched with nodeIndex.
        this.distributionIndexes = new ArrayList<Map<Integer,Integer>>(nodeCount);
        
        this.expander = new NoisyNodeExpander(network);

        // Create statistics
        for (int nodeIndex = 0; nodeIndex < nodeCount; nodeIndex++)
        {
            final Node node = network.getNodes().get(nodeIndex);

            // The slot counter for this node goes up once per distribution, so slots run 0..n-1
            // with no gaps.
            int distCount = 0;



            // Each inner array is sized to the node's distribution count, so the loop below fills
            // every slot.
            this.parentDistributions[nodeIndex] = new Distribution[node.getDistributions().size()];
            this.statistics[nodeIndex] = new Distribution[node.getDistributions().size()];
            if (options.getSaveHyperparameters())
            {
                this.hyperparameters[nodeIndex] = new Distribution[node.getDistributions().size()];
            }
            this.tableAccessors[nodeIndex] = new TableAccessor[node.getDistributions().size()];


            this.distributionIndexes.add(new HashMap<Integer, Integer>(node.getDistributions().size()));
            
            for (Map.Entry<NodeDistributionKey, Distribution> pair : node.getDistributions().entrySet())
            {
                final int order = pair.getKey().getOrder();
                this.distributionIndexes.get(nodeIndex).put(order, distCount);

                // The statistics are shaped by the expander's template for this order, not by the
                // map entry's value.
                final Distribution distribution = expander.getDistribution(node, order);

                // Null when the template is not a CLGaussian, and that choice makes the statistics
                // a Table.
                final CLGaussian distributionGaussian = (distribution instanceof CLGaussian ? (CLGaussian)distribution : null);

                // create distribution for associated parents

                this.parentDistributions[nodeIndex][distCount] = createParentDistribution(distribution);


                // create statistics for all variables
                VariableContext[] variables = null;

                // Every variable, parent or child, is copied as HEAD. For example, child X with
                // parent Y gives statistics with both X and Y as head variables.
                variables = new VariableContext[distribution.getSortedVariables().size()];
                for (int i = 0; i < variables.length; i++)
                {
                    final VariableContext vc = distribution.getSortedVariables().get(i);
                    variables[i] = new VariableContext(vc.getVariable(), vc.getTime(), HeadTail.HEAD);
                }

                if (distributionGaussian != null)
                {
                    this.statistics[nodeIndex][distCount] = new CLGaussian(Arrays.asList(variables));
                }
                else
                {
                    this.statistics[nodeIndex][distCount] = new Table(Arrays.asList(variables));

                    if (options.getSaveHyperparameters())
                    {
                        // The hyperparameter starts as an experience distribution for the same
                        // key.
                        this.hyperparameters[nodeIndex][distCount] = node.newDistribution(pair.getKey(), NodeDistributionKind.EXPERIENCE); // start with experience
                    }

                }



                final Distribution stats = this.statistics[nodeIndex][distCount];
                // The accessor is built over the statistics table, using that table's own sorted
                // variable order.
                this.tableAccessors[nodeIndex][distCount] = new TableAccessor(stats.getTable(), stats.getTable().getSortedVariables());

                // Locked only after its accessor has been created.
                stats.setLocked(true);

                distCount++;
            }

        }
    }

    /**
     * Builds a CLGaussian if any tail variable is continuous, and a Table otherwise. A
     * distribution with no tail variables yields a Table over an empty list.
     */
    private static Distribution createParentDistribution(Distribution distribution)
    {
        // create a distribution for the parents

        boolean containsContinuous = false;


        final List<VariableContext> variableList = new ArrayList<VariableContext>();
        for (int i = 0; i < distribution.getSortedVariables().size(); i++)
        {
            final VariableContext vc = distribution.getSortedVariables().get(i);
            // Only tail variables, which are the parents, are kept here. Head variables are
            // skipped.
            if (!vc.isHead())
            {
                if (vc.getVariable().getValueType() == VariableValueType.CONTINUOUS)
                {
                    containsContinuous = true;
                }

                // parents are added as HEAD
                variableList.add(new VariableContext(vc.getVariable(), vc.getTime(), HeadTail.HEAD));
            }
        }

        final Distribution d;

        if (containsContinuous)
        {
            d = new CLGaussian(variableList);
        }
        else
        {
            d = new Table(variableList);
        }
        return d;
    }
    
    
}
