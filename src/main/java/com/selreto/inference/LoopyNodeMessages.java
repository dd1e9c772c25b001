/*
 * Holds the loopy belief propagation state for one node at one time. This state is a message slot
 * for each incoming and outgoing link, lookups from a (neighbour node, temporal order) key to that
 * link's slot, the node's evidence-conditioned local distribution, and a distribution over the
 * node's own unobserved variables. The constructor sizes the arrays and builds the lookups from
 * the node's links; updateMessages must then be called with the evidence to fill them. Messages
 * start uniform and are a CLGaussian when a continuous variable is kept, otherwise a Table.
 * Interventions and soft evidence raise UnsupportedOperationException.
 */
package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.Link;
import com.selreto.Node;
import com.selreto.Table;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableValueType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class LoopyNodeMessages
{
	private Node node;
	private Integer time;
	
	/**
	 * A null node throws. A null time is allowed, and later code reads it as time 0.
	 */
	public LoopyNodeMessages(Node node, Integer time)
	{
		if (node == null)
		{
			throw new NullPointerException();
		}
		this.node = node;
		this.time = time;
        // Each array has one slot per link, in the same order as getLinksIn or getLinksOut, so a
        // link's list index is its slot index.
        incomingDistributions = new Distribution[node.getLinksIn().size()];
        incomingCache = new Distribution[node.getLinksIn().size()];
        outgoingDistributions = new Distribution[node.getLinksOut().size()];
        outgoingCache = new Distribution[node.getLinksOut().size()];
        outgoingLinkIndex = new HashMap<NodeTimeKey, Integer>(node.getLinksOut().size());
        for (int linkIndex = 0;linkIndex < node.getLinksOut().size(); linkIndex++)
        {
            Link link = node.getLinksOut().get(linkIndex);
            // The key is the target node plus the link's temporal order; NodeTimeKey rejects a
            // negative order. If two links share a target and an order, put keeps only the later
            // index.
            outgoingLinkIndex.put(new NodeTimeKey(link.getTo(), link.getTemporalOrder()), linkIndex);
        }
        incomingLinkIndex = new HashMap<NodeTimeKey, Integer>(node.getLinksIn().size());
        for (int linkIndex = 0;linkIndex < node.getLinksIn().size(); linkIndex++)
        {
            Link link = node.getLinksIn().get(linkIndex);
            incomingLinkIndex.put(new NodeTimeKey(link.getFrom(), link.getTemporalOrder()), linkIndex);
        }
	}
	
	/**
	 * A null message slot means the link is excluded at the current time. updateMessages clears
	 * the cache arrays together with the message arrays.
	 */
	public Distribution[] incomingDistributions;
	public Distribution[] incomingCache;
	public Distribution[] outgoingDistributions;
	public Distribution[] outgoingCache;
	
    /**
     * distribution is the node's locked local distribution after evidence and time shifting.
     * nodeDistribution is a new Table or CLGaussian over this node's variables that have no
     * evidence.
     */
    public Distribution distribution;
    public Distribution nodeDistribution;
    
    public Map<NodeTimeKey, Integer> incomingLinkIndex;
    public Map<NodeTimeKey, Integer> outgoingLinkIndex;
    
    /**
     * Builds a uniform outgoing message. The first node's variables without hard evidence become
     * tail contexts at firstTemporalIndex. Only when one of them is continuous are all of the
     * second node's variables added as heads, giving a CLGaussian; otherwise the result is a Table
     * over the tails alone. The evidence lookup passes a time index only for temporal nodes.
     */
    private static Distribution createMessageDistribution(Node first, Integer firstTemporalIndex, Node second, Integer secondTemporalIndex, Evidence evidence)
    {
        boolean hasContinuous = false;
        List<VariableContext> variables = new ArrayList<VariableContext>();
               
        for (int h = 0;h < first.getVariables().size(); h++)
        {
            Variable sourceVariable = first.getVariables().get(h);
            
            EvidenceTypes evidenceTypes = evidence.getEvidenceTypes(
            		sourceVariable, 
            		first.getTemporalType() == TemporalType.TEMPORAL ? firstTemporalIndex : null);
        
            if (evidenceTypes.getInterventionType() == InterventionType.DO)
            {
            	throw new UnsupportedOperationException("Loopy belief algorithm does not currently support interventions.");
            }
            
            if (evidenceTypes.getEvidenceType() == EvidenceType.HARD)
            {
                // don't include hard evidence
            }
            else
            {
                variables.add(new VariableContext(sourceVariable, firstTemporalIndex, HeadTail.TAIL));
                if (sourceVariable.getValueType() == VariableValueType.CONTINUOUS) hasContinuous = true;
            }
        }

        if (hasContinuous)
        {
            // include the other node's variables when any continuous variable is present
            for (int n = 0;n < second.getVariables().size();n++)
            {
            	Variable sourceVariable = second.getVariables().get(n);
                variables.add(new VariableContext(sourceVariable, secondTemporalIndex, HeadTail.HEAD));
            }
        }

        Distribution distribution = hasContinuous ? (Distribution)new CLGaussian(variables) : new Table(variables);

        setUniform(distribution);

        return distribution;
    }
    
    /**
     * Builds a uniform incoming message over the source's variables that have no hard evidence,
     * all as head contexts at sourceTemporalIndex. Unlike createMessageDistribution, the evidence
     * lookup always passes the given index, even when it is null.
     */
    private static Distribution createIncomingMessageDistribution(Node source, Integer sourceTemporalIndex, Evidence evidence)
    {
        boolean hasContinuous = false;
        List<VariableContext> variables = new ArrayList<VariableContext>();
        
        for (int h = 0;h < source.getVariables().size(); h++)
        {
            Variable sourceVariable = source.getVariables().get(h);
            
            EvidenceTypes evidenceTypes = evidence.getEvidenceTypes(sourceVariable, sourceTemporalIndex);
            
            if (evidenceTypes.getInterventionType() == InterventionType.DO)
            {
            	throw new UnsupportedOperationException("Loopy belief algorithm does not currently support interventions.");
            }
            
            if (evidenceTypes.getEvidenceType() != EvidenceType.HARD)
            {
                variables.add(new VariableContext(sourceVariable, sourceTemporalIndex, HeadTail.HEAD));
                if (sourceVariable.getValueType() == VariableValueType.CONTINUOUS) hasContinuous = true;
            }
        }
        
        Distribution distribution = hasContinuous ? (Distribution)new CLGaussian(variables) : new Table(variables);
        
        setUniform(distribution);
        
        return distribution;
    }
    
    /**
     * Sets every table entry to 1.0 and, for a CLGaussian, sets each continuous head variance of
     * that entry to 1.0. No other parameters are touched here.
     */
    private static void setUniform(Distribution distribution)
    {
        CLGaussian gaussian = distribution instanceof CLGaussian ? (CLGaussian)distribution : null;
        for (int g = 0; g < distribution.getTable().size(); g++)
        {
            distribution.getTable().set(g, 1.0);

            if (gaussian != null)
            {
                for (int h = 0; h < gaussian.getSortedContinuousHead().size(); h++)
                {
                    gaussian.setVariance(g, h, 1.0);
                }
            }
        }
    }
    
    /**
     * Rebuilds both message arrays for the given evidence, then recomputes distribution and
     * nodeDistribution. count is the latest time an outgoing target may have. FinalTemporalIndex
     * is the terminal time and is required whenever an outgoing link leads to a terminal node.
     */
    public final void updateMessages(Evidence evidence, int count, Integer FinalTemporalIndex)
    {
        // initialize distributions
        for (int linkIndex = 0;linkIndex < node.getLinksIn().size(); linkIndex++)
        {
            incomingDistributions[linkIndex] = null;
            incomingCache[linkIndex] = null;
            Link link = node.getLinksIn().get(linkIndex);
            Node source = link.getFrom();
            
            // Parents in the initial slice feed this node only at time 0 or when it has no time,
            // so for later times their slot stays null.
            if (source.getTemporalType() == TemporalType.INITIAL && time != null && time > 0) continue;
            
            Integer temporalIndex = null;
            if (source.getTemporalType() == TemporalType.TEMPORAL)
            {
                if (node.getTemporalType() == TemporalType.TERMINAL)
                {
                    temporalIndex = FinalTemporalIndex;
                }
                else
                {
                    // A temporal parent sits temporal-order steps back: at time 3 with order 1,
                    // the message covers the parent at time 2. A terminal node instead reads its
                    // temporal parents at the terminal time.
                    temporalIndex = (time == null ? 0 : time) - link.getTemporalOrder();
                }
            }
            
            // A negative index places the parent before time 0; for example, time 0 with order 1
            // gives -1, so the slot stays null.
            if (temporalIndex != null && temporalIndex < 0) continue;
            
            incomingDistributions[linkIndex] = createIncomingMessageDistribution(source, temporalIndex, evidence);
        }
        
        for (int linkIndex = 0;linkIndex < node.getLinksOut().size(); linkIndex++)
        {
            outgoingDistributions[linkIndex] = null;
            outgoingCache[linkIndex] = null;
            Link link = node.getLinksOut().get(linkIndex);
            Node target = link.getTo();
                        
            if (target.getTemporalType() == TemporalType.TERMINAL)
            {
                // A node whose time differs from the terminal time sends no message to a terminal
                // child. A node with no time always sends one, as long as the terminal time is
                // set.
                if (FinalTemporalIndex == null) throw new IllegalStateException("Query requires the terminal time to be set in order to incorporate terminal nodes.");
                if (time != null && !(time == null ? FinalTemporalIndex == null : time.equals(FinalTemporalIndex))) continue;                
            }
                                            
            Integer targetTemporalIndex = null;
            if (target.getTemporalType() == TemporalType.TEMPORAL)
            {
                // The target sits temporal-order steps ahead: at time 4 with order 2 the target
                // index is 6, and with count 5 that slot stays null.
                targetTemporalIndex = (time == null ? 0 : time) + link.getTemporalOrder();
            }
            if (targetTemporalIndex != null && targetTemporalIndex > count) continue; // skip targets beyond the requested count
            
            outgoingDistributions[linkIndex] = createMessageDistribution(node, time, target, targetTemporalIndex, evidence);
        }
     
        // condition on evidence
        Distribution probs = node.getDistributions().findForTime(time == null ? 0 : time);
        
        // add terminal index back (a terminal node sits at the terminal time)
        Integer SelectTemporalIndex = time;
        if (node.getTemporalType() == TemporalType.TERMINAL)
        {
            SelectTemporalIndex = FinalTemporalIndex;
        }
        
        Double[] values = null;
        int count2 = 0;
        List<VariableContext> nv = new ArrayList<VariableContext>(node.getVariables().size());
        for (int h = 0;h < probs.getSortedVariables().size(); h++)
        {
            VariableContext context = probs.getSortedVariables().get(h);
            Variable variable = context.getVariable();
            
            Integer contextIndex = null;
            // A context time t at select time s gives evidence index t+s; for example, 0 at time 5
            // looks up index 5. A context with no time is looked up with null, and so is one whose
            // select time is null, which keeps t itself.
            if (context.getTime() != null)
            {
                contextIndex = context.getTime();
                if (SelectTemporalIndex != null)
                {
                    contextIndex += SelectTemporalIndex;
                }
            }
                  
            EvidenceTypes evidenceTypes = evidence.getEvidenceTypes(variable, contextIndex);
            if (evidenceTypes.getInterventionType() == InterventionType.DO)
            {
            	throw new UnsupportedOperationException("Loopy belief algorithm does not currently support interventions.");
            }
            if (evidenceTypes.getEvidenceType() == EvidenceType.NONE)
            {
                // Only this node's own unobserved variables at context time 0 go into
                // nodeDistribution; parent variables and other slices stay out.
                if (context.getVariable().getNode() == node && (context.getTime() == null ? 0 : context.getTime()) == 0)
                {
                    nv.add(new VariableContext(variable, contextIndex));
                }
            }
            else
            {            
                // The values array is created on the first evidence found and is indexed like
                // getSortedVariables, so positions without hard evidence stay null.
                if (values == null) values = new Double[probs.getSortedVariables().size()];
                if (evidenceTypes.getEvidenceType() == EvidenceType.HARD)
                {
                	values[h] = evidence.get(context.getVariable(), contextIndex);
                    count2++;
                }
                else
                {
                    String Error = "This algorithm does not currently support soft evidence.";
                    if (context.getVariable().getNode() == node)
                    {
                        nv.add(new VariableContext(variable, contextIndex));
                        throw new UnsupportedOperationException(Error);
                    }
                    else
                    {
                        throw new UnsupportedOperationException(Error);
                    }
                }
            }
        }
        
        // With any hard evidence, instantiate fixes the observed values, the result is shifted to
        // the select time, and its table is passed to EvidenceScope.normalizeDistribution before
        // the result is locked.
        if (count2 > 0) 
        {
            probs = probs.instantiate(values);
            
            if (SelectTemporalIndex != null)
            {
                probs.timeShift(SelectTemporalIndex);
            }
            
            // normalize
            Pair<Double,Double> p = new Pair<Double,Double>();
            EvidenceScope.normalizeDistribution(probs.getTable(), p);
            double logSum = p.first;
            logSum = logSum - p.second;
            
            probs.setLocked(true);
        }
        else if (SelectTemporalIndex != null && SelectTemporalIndex > 0) 
        {
            probs = probs.copy();
            probs.timeShift(SelectTemporalIndex);
        }
        
        this.distribution = probs;
        // Locking happens in every branch, including the one where the unshifted distribution from
        // findForTime is used.
        this.distribution.setLocked(true);
        
        // count2 is reused here to count the continuous variables in nv.
        count2 = 0;
        for (VariableContext v : nv)
        {
            if (v.getVariable().getValueType() == VariableValueType.CONTINUOUS) count2++;
        }
        
        // distribution over this node's variables without evidence, as a table or CLGaussian
        nodeDistribution = count2 > 0 ? (Distribution)new CLGaussian(nv) : new Table(nv);
    }

	public final Node getNode() {
		return node;
	}
}
