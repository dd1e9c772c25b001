/*
 * Builds the propagation forest for a relevance-tree query, acting as an elimination listener.
 * Each onQuery call receives the factors and earlier results gathered at one elimination step,
 * combines them into a new blocked tree node, and records a result for later steps. When a later
 * step consumes a blocked result, it is summarised by a separate marginal node; unblocked results
 * are linked in directly as children. Evidence is absorbed as nodes are built, and every
 * normalising constant removed is added in log form to a running log-likelihood. treeNodes follows
 * the order of onQuery calls, because later steps index into it.
 */
package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NodeVariableCollection;
import com.selreto.PropagationMethod;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;
import com.selreto.VariableValueType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class RelevanceTreeBuilder implements EliminationListener
{
    /**
     * Resolves a node handle into its node and time (null for non-temporal) by filling a Pair.
     */
    private PairCallback<Integer,Pair<Node,Integer>> nodeLookup;

    /**
     * Maps a distribution handle from the iteration state to its Distribution.
     */
    private Executor<Integer, Distribution> distributionLookup;

    /**
     * Collects every built node: combined nodes in nodes, marginals of consumed children in
     * children, and first-pass marginals in parents.
     */
    private CliqueState forest = new CliqueState();

    private Evidence evidence;

    /**
     * Result of each onQuery call, in call order; update.getFourth() holds indexes into this list.
     */
    private List<PropagationNode> treeNodes;

    /**
     * Reused per call: cleared at the start of onQuery, then filled with the step's own factors
     * and its children's distributions.
     */
    private DistributionList distributionBuffer = new DistributionList(10);

    // temporary buffers
    private VariableContextList variableBuffer = new VariableContextList(10);
        
    private Network network;

    private CellSet nodeInfos;

    /**
     * Sum of the log normalising constants from every onQuery call; it is never reset.
     */
    private double logLikelihood=0d;
    private CacheSlot[] clusters;
    private Map<Integer,Integer> nodeTimes;

    private PropagationMethod method;

    public RelevanceTreeBuilder(Network network, Executor<Integer,Distribution> distributionLookup, PairCallback<Integer,Pair<Node,Integer>> nodeLookup, Evidence evidence, CacheSlot[] clusters, CellSet nodeInfos, Map<Integer,Integer> nodeTimes, PropagationMethod method)
    {
        super();

        this.treeNodes = new ArrayList<PropagationNode>(10);

        this.network = network;

        this.distributionLookup = distributionLookup;
        this.nodeLookup = nodeLookup;

        this.evidence = evidence;

        this.clusters = clusters;
        this.nodeTimes = nodeTimes;
        this.nodeInfos = nodeInfos;

        this.method = method;
    }

    public final CliqueState getForest()
    {
        return this.forest;
    }

    public final double getLogLikelihood()
    {
        return logLikelihood;
    }

    /**
     * Combines one elimination step's factors and earlier results into a new tree node, applies
     * evidence, normalises, and appends a result to treeNodes.
     */
    @Override
    public final void onQuery(IterationState update, boolean isFirstPass, Callback<Integer> 
delayed){
        int tempCount;

        PropagationNode tree = new PropagationNode();
        // A combined node starts out blocked, so a later step that consumes it wraps it in a
        // marginal node instead of linking it directly.
        tree.blocked = true;
        this.forest.nodes.add(tree);

        PropagationNode marginal = tree;
        
        boolean allDiscrete = true;

        this.distributionBuffer.size = 0;
        // The step's own factors. allDiscrete turns false when any factor lists variables beyond
        // those of its table.
        for (int index = 0;index < update.getFifth().size();index++)
        {
            int handle=  update.getFifth().get(index);

            Distribution distribution =  this.distributionLookup.execute(handle);

            this.distributionBuffer.add(distribution);

            if (distribution.getSortedVariables().size() != distribution.getTable().getSortedVariables().size())
            {
                allDiscrete = false;
            }
        }

        tree.neighbors = new PropagationNode[(tempCount=update.getFourth().size())];

        for (int j = 0;j < tempCount;j++)
        {
            PropagationNode child = this.treeNodes.get(update.getFourth().get(j));

            PropagationNode marginalNode;
            
            // Each earlier result may be consumed by only one step.
            if (child.parent != null)
            {
                throw new IllegalStateException("Unexpected error");
            }
            // A blocked child is reduced to a marginal over its own variables, and that marginal
            // becomes the neighbour; buildMarginalNode also sets child.parent.
            if (child.blocked)
            {
                VariableContext[] contexts= new VariableContext[child.distribution.getSortedVariables().size()];
                child.distribution.getSortedVariables().toArray(contexts);
                marginalNode = buildMarginalNode(this.evidence, contexts, contexts.length,child.distribution.getSortedVariables().size()==child.distribution.getTable().getSortedVariables().size() ,  child,method);

                this.forest.children.add(marginalNode);

                tree.neighbors[j] = marginalNode;
            }
            else
            {
                tree.neighbors[j] = child;
                child.parent = tree;
                           
                marginalNode = child;
            }

            this.distributionBuffer.add(marginalNode.distribution);

            if (marginalNode.distribution.getSortedVariables().size() != marginalNode.distribution.getTable().getSortedVariables().size())
            {
                allDiscrete = false;
            }
        }
        // A single factor is used as is. Factors with variables outside their tables are
        // multiplied pairwise, and purely table-based factors go through subset absorption.
        if (this.distributionBuffer.size == 1)
        {
            tree.distribution = this.distributionBuffer.items[0];
        }
        else if (!allDiscrete)
        {
            for (int j = 0;j < this.distributionBuffer.size;j++)
            {
                Distribution distribution = this.distributionBuffer.items[j];
                if (tree.distribution == null)
                {
                    tree.distribution = distribution;
                }
                else
                {
                    tree.distribution = tree.distribution.multiply(distribution);
                }
            }
        }
        else
        {
            // If absorption leaves at most one factor, the first non-null entry is the result and
            // no new table is allocated.
            if (FactorSet.absorbSubsetFactors(this.distributionBuffer.items,this.distributionBuffer.size,false) <= 1)
            {
                for (int j = 0;j < this.distributionBuffer.size;j++)
                {
                    Distribution distribution = this.distributionBuffer.items[j];
                    if (distribution != null)
                    {
                        tree.distribution = distribution;
                        break;
                    }
                }
            }
            else
            {
                // Several factors remain, so a fresh table over the step's variables is filled by
                // in-place multiplication, with the first product initialising it.
                Ref<Boolean> isDiscreteRef=new Ref();
                this.collectVariables(update.getSecond(), this.variableBuffer, isDiscreteRef);
                boolean isDiscrete = isDiscreteRef.value;
                tree.distribution = new Table(this.variableBuffer.items, this.variableBuffer.size);
                boolean first = true;
                //   Still need to multiply in place
                for (int j = 0;j < this.distributionBuffer.size;j++)
                {
                    Distribution distribution = this.distributionBuffer.items[j];
                    if (distribution == null)
                    {
                        continue;
                    }

                    tree.distribution.getTable().multiplyInPlace(distribution.getTable(), first);
                    first = false;
                }
            }
        }

        CLGaussian cLGaussian;
        // A CLGaussian result with evidence present and only continuous head variables gets those
        // variables' evidence applied now. The variables are first marked delayed, and the
        // log-likelihood returned by instantiation is added to the total.
        boolean fixEvidence = (cLGaussian = tree.distribution instanceof CLGaussian ? (CLGaussian)tree.distribution :null) != null;            
        if (fixEvidence && this.evidence.size() > 0 && cLGaussian.getSortedContinuousTail().size() == 0 && cLGaussian.getSortedContinuousHead().size() > 0)
        {
            VariableContextCollection va = cLGaussian.getSortedContinuousHead();
            int variableCount = va.size();
            for (int j = 0;j < variableCount;j++)
            {
                VariableContext vc = va.get(j);
                EvidenceScope.markDelayed(delayed,vc.getVariable(),vc.getTime(),this.network,this.clusters,this.nodeTimes);
            }
            Ref<Double> logOfNormalization=new Ref();
            tree.distribution = (CLGaussian)EvidenceScope.instantiateEvidence(cLGaussian, evidence,logOfNormalization);
            logLikelihood+=logOfNormalization.value;
        }

        // When there is any evidence, the result is normalised so later steps see scaled values,
        // and the removed mass is kept in logLikelihood.
        if (this.evidence.size() > 0)
        {
            boolean isHead = true;
            Table table = tree.distribution.getTable();
            // if all head then adjust for evidence

            for (int j = 0;j < table.getSortedVariables().size();j++)
            {
                if (table.getSortedVariables().get(j).getHeadTail() == HeadTail.TAIL)
                {
                    isHead = false;
                    break;
                }
            }

            if (isHead)
            {
                // only if not already normalized
                double sum;
                // Skipped when the table is a single cell equal to 1 or already sums to 1.
                // Otherwise, a sum of 0.25 for example adds log 0.25, about -1.386, before the
                // table is scaled to sum to 1.
                if ((table.size() != 1 || table.get(0) != 1d) && (sum = table.sum()) != 1d)
                {
                    // Read-only tables are copied first so that a shared distribution is not
                    // changed.
                    if (table.isReadOnly())
                    {
                        tree.distribution = tree.distribution.copy();
                        table = tree.distribution.getTable();
                    }
                    this.logLikelihood += Math.log(sum);
                    table.normalize();
                }
            }
            else
            {
                // Tables with tail variables are scaled by EvidenceScope.normalizeDistribution, and
                // only its log term is added.
                if (table.isReadOnly())
                {
                    tree.distribution = tree.distribution.copy();
                    table = tree.distribution.getTable();                            
                }
                Pair<Double,Double> scaleAndLogLike=new Pair();
                EvidenceScope.normalizeDistribution(table,scaleAndLogLike);
                double scale=scaleAndLogLike.first;
                double dlog=scaleAndLogLike.second;
                this.logLikelihood += dlog;
            }
        }

        // On the first pass, when update.getThird() lists variables, the stored result is a
        // marginal of the combined node over those variables. Otherwise the combined node itself
        // is stored, still blocked.
        if (!isFirstPass || update.getThird().size() <= 0)
        {
            this.treeNodes.add(marginal);
        }
        else
        {
            Ref<Boolean> isDiscreteRef=new Ref();
            this.collectVariables(update.getThird(), this.variableBuffer, isDiscreteRef);
            boolean isDiscrete = isDiscreteRef.value;
            PropagationNode child;
            child = buildMarginalNode(this.evidence, this.variableBuffer.items, this.variableBuffer.size, isDiscrete, tree,method);
            this.forest.parents.add(child);

            this.treeNodes.add(child);
        }
    }

    /**
     * Creates an unblocked node whose only neighbour is child and whose distribution is child
     * marginalised by method onto vlist. With isDiscrete a Table over vlist is used; otherwise
     * restrictToContexts keeps only the vlist variables present in the child and picks Table or
     * CLGaussian. The marginal is locked. A CLGaussian child is replaced by itself divided by the
     * marginal, with its tail evidence instantiated, and is marked fixed.
     */
    private static PropagationNode buildMarginalNode(Evidence evidence,VariableContext[] vlist, int variableListSize, boolean isDiscrete, PropagationNode child,PropagationMethod method)
    {
        PropagationNode node = new PropagationNode();
        node.blocked = false;
        node.neighbors = new PropagationNode[]{  child };

        child.parent = node;

        // allocate based on marginal
        if (!isDiscrete)
        {
            Ref<Boolean> isDiscreteRef=new Ref();
            node.distribution = restrictToContexts(child.distribution, vlist, variableListSize, isDiscreteRef);
            isDiscrete = isDiscreteRef.value;
        }
        else
        {
            node.distribution = new Table(vlist, variableListSize);
        }

        // Cleared here and set again only for a CLGaussian child.
        child.fixed = false;

        node.distribution.marginalize(child.distribution,method);

        // this finalizes it (results are read only)
        node.distribution.setLocked(true);            

        CLGaussian cLGaussian = null; 
        if (child.distribution instanceof CLGaussian)
        {
            Distribution c = child.distribution.divide(node.distribution);

            cLGaussian = c instanceof CLGaussian ? (CLGaussian)c : null;

            if (cLGaussian != null)
            {
                // instantiate evidence on the tail variables
                c = conditionOnTail(cLGaussian, evidence);
            }                        
            child.distribution = c;                            

            child.fixed = true;
        }

        return node;
    }

    /**
     * Instantiates evidence on the continuous tail variables. The value array is sized to all
     * sorted variables and filled only at the positions of tail variables that have evidence. The
     * distribution is returned unchanged when it has no tail or none of its tail variables has
     * evidence.
     */
    private static Distribution conditionOnTail(CLGaussian distribution, Evidence evidence)
    {
        if (distribution.getSortedContinuousTail().size() == 0)
        {
            return distribution;
        }

        Double[] values = null;

        VariableContextCollection col;
        int variableCount = (col=distribution.getSortedContinuousTail()).size();
        for (int i = 0;i < variableCount;i++)
        {
            VariableContext vc = col.get(i);

            Double v;
            if ((v=evidence.get(vc.getVariable(),vc.getTime()))!=null)
            {
                if (values == null)
                {
                    values = new Double[distribution.getSortedVariables().size()];
                }
                values[distribution.getSortedVariables().indexOf(vc,true)] = v;
            }                        
        }

        if (values == null)
        {
            return distribution;
        }

        return distribution.instantiate(values);            
    }



    /**
     * Keeps the source contexts whose variable and time appear in distribution, taking the head or
     * tail role from distribution; a TAIL source context that is HEAD in distribution becomes
     * HEAD. Any kept non-discrete variable makes the result a CLGaussian instead of a Table, and
     * that choice is also returned through isDiscreteRef.
     */
    private static Distribution restrictToContexts(Distribution distribution, VariableContext[] source, int sourceCount, Ref<Boolean> isDiscreteRef)
    {
        int index;
        List<VariableContext> contexts;

        contexts = new ArrayList<VariableContext>(sourceCount);

        boolean isDiscrete = true;
        for (int i = 0;i < sourceCount;i++)
        {
            VariableContext vc = source[i];

            if ((index = distribution.getSortedVariables().indexOf(vc,true)) >= 0)
            {
                if (vc.getVariable().getValueType() != VariableValueType.DISCRETE)
                {
                    isDiscrete = false;
                }

                HeadTail ht = distribution.getSortedVariables().get(index).getHeadTail();
                if (ht == vc.getHeadTail())
                {
                    contexts.add(vc);
                }
                else
                {
                    contexts.add(new VariableContext(vc.getVariable(), vc.getTime(), ht));
                }                            
            }
        }

        Distribution d = isDiscrete ? new Table(contexts) : (Distribution)new CLGaussian(contexts);
        isDiscreteRef.value=isDiscrete;
        return d;            
    }

    /**
     * Receives a factor that no elimination step used, such as one without variables. It becomes a root
     * of the forest with no neighbours, so its mass still enters the root log normaliser.
     */
    @Override
    public final void onIndex(int index)
    {
        PropagationNode tree = new PropagationNode();
        tree.distribution = this.distributionLookup.execute(index);
        tree.neighbors = new PropagationNode[0];
        this.forest.nodes.add(tree);
    }

    /**
     * Refills buffer with TAIL contexts for the nodes behind the handles and reports through
     * isDiscreteRef whether they are all discrete. A single-variable node adds its variable at the
     * node's time.
     */
    private void collectVariables(IntArrayList nodes, VariableContextList buffer, Ref<Boolean> isDiscreteRef)
    {
        boolean isDiscrete = true;

        buffer.size = 0;
        for (int j = 0,count = nodes.size();j < count;j++)
        {
            int handle = nodes.get(j);

            Node node;

            Pair<Node,Integer> nodeTime=new Pair();
            this.nodeLookup.accept(handle,nodeTime);

            node = nodeTime.first;
            Integer time= nodeTime.second;
            
            NodeVariableCollection nvc;
            // A multi-variable node adds only the variables its stored distribution contains at
            // that time. The distribution is found by EvidenceScope.nodeTimeIndex: in the slots
            // array for non-temporal or time-0 entries, and in entriesByKey for later slices.
            if ((nvc=node.getVariables()).size() != 1)
            {
                Variable var = null;
                Integer time2 = null;

                int vCount = nvc.size();
                Variable v;
                int nodeTimeIndex=EvidenceScope.nodeTimeIndex(node,time,this.network.getNodes().size());
                VariableContextCollection vl;
                if (time==null||time==0)
                {
                    vl = this.nodeInfos.slots[nodeTimeIndex].distribution.getSortedVariables();
                }
                else
                {
                    vl = this.nodeInfos.entriesByKey.get(nodeTimeIndex).distribution.getSortedVariables();
                }

                for (int k = 0;k < vCount;k++)               
                {
                    v = nvc.get(k);

                    if (vl.contains(v, time))
                    {                            
                        var = v;
                        time2 = time;

                        if (var.getValueType() != VariableValueType.DISCRETE)
                        {
                            isDiscrete = false;
                        }

                        buffer.add(new VariableContext(var, time2, HeadTail.TAIL));
                    }
                }
            }                        
            else
            {
                Variable variable;
                if ((variable = node.getVariables().get(0)).getValueType() != VariableValueType.DISCRETE)
                {
                    isDiscrete = false;
                }

                buffer.add(new VariableContext(variable, time, HeadTail.TAIL));
            }
        }
        isDiscreteRef.value=isDiscrete;
    }



}
