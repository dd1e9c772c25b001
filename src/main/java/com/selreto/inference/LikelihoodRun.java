/*
 * Accumulates a log likelihood while an elimination procedure drives it step by step through the
 * EliminationListener callbacks. onIndex records raw distributions in a ready buffer. Each onQuery
 * step gathers its assigned distributions and earlier step results, then splits them into tables
 * and CLGaussian factors. It multiplies them, optionally marginalizes onto the parent's variables,
 * normalizes, and appends the result to the primary buffer for later steps. Every normalization
 * and evidence instantiation adds its log term to logLikelihood, and the scratch buffers are
 * shared between steps and emptied after each one.
 */
package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.Network;
import com.selreto.NetworkNodeCollection;
import com.selreto.Node;
import com.selreto.NodeVariableCollection;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;
import com.selreto.VariableValueType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

final class LikelihoodRun implements EliminationListener
{
    /**
     * Sum of the log terms added by every onQuery step so far; it starts at zero.
     */
    public final double getLogLikelihood()
    {
        return logLikelihood;
    }

    /** Buffer of factors produced by earlier steps, indexed by position. */
    private DistributionList primaryBuffer = new DistributionList(10);
    
    /** Lists of factors, used for positions where the primary buffer has no entry. */
    private EmArray multiBuffer = new EmArray(10);

    /**
     * Filled only by onIndex and read only by collectDistributions; onQuery never consumes it.
     */
    private DistributionList readyBuffer = new DistributionList(10);
    /**
     * Variables a step's result is marginalized onto when it is sent to the parent; rebuilt per
     * step and cleared in onQuery's finally block.
     */
    private VariableContextList headContexts = new VariableContextList(10);
    /**
     * Variables of the step's product table; multiplyTables uses its size to pick an accumulator
     * and its items to build a fresh table.
     */
    private VariableContextList tailContexts = new VariableContextList(10);
    /**
     * Discrete factors of the current step; an entry is set to null when multiplyTables takes it
     * as its accumulator.
     */
    private TableList tableBuffer = new TableList(10);
    /**
     * CLGaussian factors of the current step; when this buffer is not empty, the step goes through
     * inferDistributions instead of the table-only path.
     */
    private GaussianList gaussianBuffer = new GaussianList(10);
    
    private Network network;
    private NetworkNodeCollection nodes;
    
    private Evidence evidence;
    /**
     * Supplies the clique distributions whose variables decide which variables of a multi-variable
     * node enter a context list.
     */
    private CellSet plan;
    
    private double logLikelihood = 0;
    private QueryOptions options;
    private Map<Integer,Integer> timeIndexMap;
    /**
     * Indexed by the values passed to onIndex and by the fifth list of each IterationState.
     */
    private Distribution[] distributions;
    private boolean marginalize;
    
    /**
     * Only passed on to EvidenceScope.markDelayed, together with timeIndexMap.
     */
    private CacheSlot[] cacheSlots;
    /**
     * When null, node indices are resolved through the network's node collection instead.
     */
    private Node[] nodeArray;
    /**
     * Time slice per node index, read with the same index as nodeArray.
     */
    private Integer[] timeArray;
     
    public LikelihoodRun(Network network
                        ,QueryOptions options
                        ,Distribution[] distributions
                        ,Node[] nodeArray
                        ,Integer[] timeArray
                        ,int nodesCount
                        ,Evidence evidence
                        ,CellSet plan
                        ,Map<Integer,Integer> timeIndexMap
                        ,CacheSlot[] cacheSlots
                        ,boolean marginalize)
    {
        this.options = options;
        this.cacheSlots = cacheSlots;
        this.timeIndexMap = timeIndexMap;
        
        this.network = network;
        this.nodes = network.getNodes();
        this.distributions = distributions;
        this.nodeArray = nodeArray;
        this.timeArray = timeArray;
        this.evidence = evidence;
        this.plan = plan;
        this.marginalize = marginalize;
    }
    
    /**
     * Reports every distribution not yet consumed: all non-null ready entries first. Then, for
     * each primary position, it reports either the single result or, when that slot is empty and
     * multiBuffer reaches that index, every factor in that position's list. Because onQuery nulls
     * what it consumes, only unconsumed step results appear.
     */
    public final void collectDistributions(Callback<Distribution> action)
    {
        Distribution distribution;
        for (int i = 0; i < readyBuffer.size; i++)
        {
            if ((distribution = readyBuffer.items[i]) != null)
            {
                action.invoke(distribution);
            }
        }

        for (int i = 0; i < primaryBuffer.size; i++)
        {
            if ((distribution = primaryBuffer.items[i]) != null)
            {
                action.invoke(distribution);
                continue;
            }

            DistributionList2 list;
            if (multiBuffer.items.length > i)
            {
                if ((list = multiBuffer.items[i]) != null)
                {
                    for(int j = 0; j < list.distributions.size(); j++)
                    {
                        action.invoke(list.distributions.get(j));
                    }
                }
            }
        }
    }
        
    /**
     * Rebuilds the given list with one tail context per selected variable of the given nodes and
     * reports through allDiscrete whether all of them are discrete. The flag is overwritten with
     * true first, so the caller's earlier value is discarded.
     */
    private void fillContexts(IntArrayList nodeIndices,VariableContextList contexts,Ref<Boolean> allDiscrete)
    {
        allDiscrete.value = true;

        contexts.size = 0;

        Node node;
        Integer nodeTime;
        for(int i = 0, size = nodeIndices.size(); i < size; i++ )
        {
            int nodeIndex = nodeIndices.get(i);
        
            node = nodeArray == null ? nodes.get(nodeIndex) : nodeArray[nodeIndex];
            nodeTime = timeArray[nodeIndex];

            // A single-variable node contributes its variable unconditionally; larger nodes keep
            // only the variables found in their clique's sorted variables.
            if (node.getVariables().size() == 1)
            {
                   Variable uv = node.getVariables().get(0);
                   if (uv.getValueType() != VariableValueType.DISCRETE)
                   {
                       allDiscrete.value = false;
                   }
                   contexts.add(new VariableContext(uv,nodeTime,HeadTail.TAIL));
            }
            else
            {
                
                NodeVariableCollection variables = node.getVariables();

                int uvsCount = variables.size();
                  
                // Node-and-time key computed against the network's node count. A null or zero time
                // indexes plan.slots directly; any other time looks the key up in
                // plan.entriesByKey.
                int nodeIndexTimeKey = EvidenceScope.nodeTimeIndex(node,nodeTime,network.getNodes().size());
                  
                VariableContextCollection cliqueVariableContexts;

                if (nodeTime == null || nodeTime == 0)
                {
                    cliqueVariableContexts = this.plan.slots[nodeIndexTimeKey].distribution.getSortedVariables();
                }
                else
                {
                    cliqueVariableContexts = this.plan.entriesByKey.get(nodeIndexTimeKey).distribution.getSortedVariables();
                }

                for(int j = 0; j < uvsCount; j++ )
                {
                    Variable uv1 = variables.get(j);
                    
                    if (cliqueVariableContexts.contains(uv1,nodeTime))
                    {
                        if (uv1.getValueType() != VariableValueType.DISCRETE)
                        {
                            allDiscrete.value = false;
                        }
                        contexts.add(new VariableContext(uv1,nodeTime,HeadTail.TAIL));
                    }
                }
            }
        }
    }
    
    /**
     * Only records the distribution for collectDistributions; no factor product in this class
     * reads it.
     */
    @Override
    public final void onIndex(int index)
    {
        readyBuffer.add(distributions[index]);
    }
    
    @Override
    public final void onQuery(IterationState state,boolean sendToParent, Callback<Integer> markDelayed)
    {
        EvidenceScope.checkCancellation(this.options);
        try
        {
            tableBuffer.size = 0;
            gaussianBuffer.size = 0;

            /* first pick up the distributions assigned to this step */
            {
                // The fifth list holds indices into distributions for the factors assigned to this
                // step; addFactor routes each one to the Gaussian or table buffer.
                IntArrayList indices = state.getFifth();
                for(int i = 0, size = indices.size(); i < size; i++ )
                {
                    int index = indices.get(i);

                    addFactor(distributions[index]);
                }
            }

            
            Ref<Boolean> allDiscrete = new Ref<>();
            {
                Distribution buffered;
                    
                // allDiscrete becomes true only when some position below has no primary result and
                // takes its factors from multiBuffer; that value selects the deduplicating tail
                // branch further down.
                allDiscrete.value = false;
                    
                /* take each buffered factor, falling back to the list of factors where there is none */
                {
                    // The fourth list holds positions of earlier results. Each position needs
                    // either a primary entry or a multiBuffer list, since a null list cannot be
                    // read.
                    IntArrayList indices = state.getFourth();

                    for(int i = 0, size = indices.size(); i < size; i++ )
                    {
                        int index = indices.get(i);

                        if ((buffered = primaryBuffer.items[index]) == null)
                        {

                            allDiscrete.value = true;

                            /* multiple */
                            DistributionList2 list = multiBuffer.items[index];
                            for(int j = 0, size2 = list.distributions.size(); j < size2; j++)
                            {
                                addFactor(list.distributions.get(j));
                            }
                            multiBuffer.items[index] = null;

                        }
                        else
                        {
                            // Consumed entries are nulled here and for the list above, so no
                            // position is multiplied in twice or reported later by
                            // collectDistributions.
                            primaryBuffer.items[index] = null;

                            addFactor(buffered);
                        }
                    }
                }
            }


            {
                if (allDiscrete.value)
                {
                    // Builds the tail from the tables themselves, adding each variable-time pair
                    // once by its EvidenceScope.timeIndex key. For tables over (A,B) and (B,C) at
                    // time 0, the tail becomes A, B, C.
                    tailContexts.size = 0;
                    HashSet<Integer> seenContextKeys = new HashSet<>();
                    Table table;
                    for(int i = 0; i < tableBuffer.size; i++)
                    {
                        if ((table = tableBuffer.items[i]) != null)
                        {
                            for (int k = 0; k < table.getSortedVariables().size(); k++)
                            {
                                VariableContext context = table.getSortedVariables().get(k);
                                Variable key = context.getVariable();
                                if (seenContextKeys.add(EvidenceScope.timeIndex(key,context.getTime(),key.getNode().getNetwork().getVariables().size())))
                                {
                                    tailContexts.add(context);
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Otherwise the tail comes from the nodes in the second list, and this call
                    // also recomputes allDiscrete.
                    fillContexts(state.getSecond(), this.tailContexts, allDiscrete);
                }

                if (sendToParent)
                {
                    // The head, built from the third list, is only needed when the result goes to
                    // the parent; this call overwrites allDiscrete again.
                    fillContexts(state.getThird(),this.headContexts,allDiscrete);
                }
            }
                


            FactorSet.absorbSubsetFactors(tableBuffer.items,tableBuffer.size, false);

            // With no CLGaussian factor the step is purely tabular: multiply, optionally
            // marginalize onto the head, then normalize.
            if (gaussianBuffer.size == 0)
            {
                /* table only */
                Table product;
                    
                Table result = product = multiplyTables();
                    
                if (sendToParent)
                {
                    // A fresh table over the head contexts receives the marginal of the full
                    // product, so the result carries only the parent-side variables.
                    result = new Table(headContexts.items,headContexts.size);
                        
                    result.marginalize(product,options.getPropagation());
                }

                Pair<Double,Double> normalizePair = new Pair<>();
                // The second element of the pair is the log term added to the running likelihood;
                // the normalized table is then appended at the next primary position.
                EvidenceScope.normalizeDistribution(result, normalizePair);
                this.logLikelihood += normalizePair.second;

                primaryBuffer.add(result);
            }
            else
            {
                inferDistributions(state, sendToParent,markDelayed);
            }

        }
        finally
        {
            // Clearing in finally leaves the shared buffers empty for the next step, even when a
            // step throws.
            headContexts.clear();
            tailContexts.clear();
            tableBuffer.clear();
            gaussianBuffer.clear();
        }
    }

    /**
     * Mixed path: multiplies all CLGaussian factors, then folds in the tables, applies evidence,
     * optionally drops the excluded nodes' variables and normalizes. Each evidence instantiation
     * and the normalization add a log term to logLikelihood, and the final distribution is
     * appended to primaryBuffer.
     */
    private void inferDistributions(IterationState state,boolean sendToParent, Callback<Integer> markDelayed)
    {
        
        // continuous (potentially mixed)
        Distribution resultGaussian = null;
        for(int i = 0; i < gaussianBuffer.size; i++)
        {
            CLGaussian gaussian;
            if ((gaussian = gaussianBuffer.items[i]) != null)
            {
                if (resultGaussian == null)
                {
                    // first
                    resultGaussian = gaussian;

                    // A read-only first factor is copied, so later products and in-place table
                    // updates do not alter the shared original.
                    if (gaussian.isReadOnly())
                    {
                        resultGaussian = (CLGaussian) resultGaussian.copy();
                    }
                }
                else
                {
                    // subsequent
                    resultGaussian = resultGaussian.multiply(gaussian);
                }
            }
        }

        // now multiply in tables
        for(int i = 0; i < tableBuffer.size; i++)
        {
            Table table;
            if ((table = tableBuffer.items[i]) != null)
            {
                if (resultGaussian == null)
                {
                    resultGaussian = table;
                }
                else
                {
                    // When the accumulated table already covers every variable of this table, the
                    // table is multiplied into it in place; otherwise a general product builds a
                    // new distribution.
                    if (resultGaussian.getTable().getSortedVariables().containsAll(table.getSortedVariables(),true))
                    {
                        Table resultTable = resultGaussian.getTable();

                        resultTable.multiplyInPlace(table,false);
                    }
                    else
                    {
                        resultGaussian = resultGaussian.multiply(table);
                    }
                }
            }
        }

        // The accumulator started from a CLGaussian, because onQuery only calls this method with a
        // non-empty Gaussian buffer; the cast also relies on each product staying a CLGaussian.
        CLGaussian result = (CLGaussian) resultGaussian;

        if (this.evidence.size() > 0)
        {
            // Evidence is applied only when the result has no continuous tail but does have
            // continuous head variables. Before that, each such head variable is marked delayed
            // using the run's cache slots and time map.
            if (result.getSortedContinuousTail().size() == 0)
            {
                if (result.getSortedContinuousHead().size() > 0)
                {
                    VariableContextCollection contexts = result.getSortedContinuousHead();
                    for(int i = 0, size = contexts.size(); i < size; i++ )
                    {
                        VariableContext context = contexts.get(i);

                        EvidenceScope.markDelayed(markDelayed,context.getVariable(),context.getTime(),this.network,this.cacheSlots,this.timeIndexMap);
                    }

                    Ref<Double> logOfNormalization = new Ref<>();
                    result = (CLGaussian)EvidenceScope.instantiateEvidence(result, evidence,  logOfNormalization);

                    this.logLikelihood += logOfNormalization.value;
                }
            }
        }

        Distribution finalResult = result;

        if (sendToParent)
        {
            // remove the variables of the excluded nodes
            int sepNodeIndicesCount = state.getFirst().size();
            // Keys of the nodes in the first list, built with the same node-time scheme that
            // excludeVariables checks against.
            HashSet<Integer> sepNodeTimeIndices = new HashSet<>();
            for (int j = 0; j < sepNodeIndicesCount; j++)
            {
                int nodeIndex = state.getFirst().get(j);

                sepNodeTimeIndices.add(EvidenceScope.nodeTimeIndex(nodeArray == null ? nodes.get(nodeIndex) : nodeArray[nodeIndex],timeArray[nodeIndex],network.getNodes().size()));
            }

            // excludeVariables returns the same instance when nothing is removed, so the identity
            // test below skips marginalizing a distribution onto itself.
            CLGaussian remaining = excludeVariables(sepNodeTimeIndices,result,network);

            if (remaining != result)
            {
                remaining.marginalize(result,options.getPropagation());
            }

            Distribution instantiated = remaining;

            if (this.evidence.size() > 0)
            {
                // Evidence is instantiated again on the reduced distribution, again only when it
                // has no continuous tail.
                if (remaining.getSortedContinuousTail().size() == 0)
                {
                    Ref<Double> logOfNormalization = new Ref<>();
                    instantiated = EvidenceScope.instantiateEvidence(remaining, this.evidence, logOfNormalization);

                    this.logLikelihood += logOfNormalization.value;
                }
            }


            finalResult = instantiated;
        }

        /* normalize the result */
        Pair<Double,Double> normalizePair = new Pair<>();
        EvidenceScope.normalizeDistribution(finalResult, normalizePair);
        this.logLikelihood += normalizePair.second;


        primaryBuffer.add(finalResult);
        
    }

    // Returns the CLGaussian without the variables whose node and time key is in the given set
    private static CLGaussian excludeVariables(java.util.HashSet<Integer> excludedVariablesAndTimes,
                                                  CLGaussian dist,
                                                  Network n)
    {
        
  
            // Collects the kept table variables and then the kept continuous head variables; tail
            // variables are never excluded and are appended only when something was dropped.
            // Example: with table (A,B), head (X) and B's node excluded, the new variable list is
            // A, X, then the tail.
            List<VariableContext> list = new ArrayList<>();

            /* table */
            VariableContextCollection items = dist.getTable().getSortedVariables();
            int size = items.size();

            for(int i = 0; i < size; i++)
            {
                VariableContext context = items.get(i);

                Variable v1 = context.getVariable();
                Integer time = context.getTime();

            
                if (!excludedVariablesAndTimes.contains(EvidenceScope.nodeTimeIndex(v1.getNode(),time,n.getNodes().size())))
                {
                    list.add(context);
                }
            }
    
            VariableContextCollection items2 = dist.getSortedContinuousHead();
            int size2 = items2.size();

            for(int i = 0; i < size2; i++ )
            {
                VariableContext context = items2.get(i);

                Variable v1 = context.getVariable();
                
                Integer time = context.getTime();
                
                if (!excludedVariablesAndTimes.contains(EvidenceScope.nodeTimeIndex(v1.getNode(), time, n.getNodes().size())))
                {
                    /* keep */
                    
                    list.add(context);
                }
            }
            
            // Equal counts mean no variable was excluded, so the input is returned unchanged.
            if (list.size() == (size2 + size))
            {
                return dist;
            }

            list.addAll(dist.getSortedContinuousTail());

            return new CLGaussian(list);
    }
    
    /**
     * Multiplies all buffered tables into one table over tailContexts. A buffered table with as
     * many variables as the tail is reused as the accumulator and removed from the buffer so it is
     * not multiplied into itself. With a tail of 3 and tables of sizes 2, 3 and 1, the size-3
     * table is reused and the other two are multiplied in; without a match, a new table over the
     * tail is created.
     */
    private Table multiplyTables()
    {
        Table table = null;
        
        boolean first = true;

        // try to find a "matching" table (to avoid memory allocation/copying)
        for (int i = 0; i < tableBuffer.size; i++)
        {
            
            Table item;
            if ((item = tableBuffer.items[i]) != null)
            {
                if (item.getSortedVariables().size() == tailContexts.size)
                {

                    table = item;

                    tableBuffer.items[i] = null;
                    
                    // Read-only tables are copied before being multiplied in place.
                    if (table.isReadOnly())
                    {
                        table = table.copy().getTable();
                    }

                    first = false;

                    break;
                }
            }
        }
        if (table == null)
        {
            table = new Table(tailContexts.items,tailContexts.size);
        }
        
        Table item;
        for (int i = 0; i < tableBuffer.size; i++)
        {
            if ((item = tableBuffer.items[i]) != null)
            {
                // first is true only for the first multiplication into a freshly created table.
                table.multiplyInPlace(item, first);
                first = false;
            }
        }
        
        return table;
    }
    
    /**
     * Routes a factor by runtime type: CLGaussian instances go to the Gaussian buffer, and any
     * other factor contributes its table to the table buffer.
     */
    private void addFactor(Distribution f)
    {
        CLGaussian g;
        g = f instanceof CLGaussian ? (CLGaussian) f : null;

        if (g != null)
        {
            /* mixed continuous */
            gaussianBuffer.add(g);
        }
        else
        {
            /* discrete / multi-state only */
            
            tableBuffer.add(f.getTable());
        }
    }
}
