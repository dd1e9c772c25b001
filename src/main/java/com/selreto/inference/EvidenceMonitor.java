/*
 * Forwards network edits to a DefaultEvidence so the evidence can follow changes to the model. The
 * constructor registers the monitor on the network. From then on, only variable collection changes
 * and state collection changes reach the evidence; node, link, distribution and noisy changes are
 * received and ignored.
 */
package com.selreto.inference;

import com.selreto.CollectionAction;
import com.selreto.Distribution;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.NetworkMonitor;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.NodeDistributionKind;
import com.selreto.NoisyOrder;
import com.selreto.NoisyType;
import com.selreto.State;
import com.selreto.Variable;

// Simple network monitor for DefaultEvidence
final class EvidenceMonitor implements NetworkMonitor
{
    private DefaultEvidence evidence;

    public EvidenceMonitor(Network n,DefaultEvidence evidence)
    {
        // The evidence is assigned before registering, so a callback that arrives once addMonitor
        // runs already has a target.
        this.evidence = evidence;
        n.addMonitor(this);
    }
    @Override
    public final void nodeCollectionChange(int index,Node add,Node remove,CollectionAction action,boolean complete)
    {
        // no-op
    }
    @Override
    public final void variableCollectionChange(int index,Variable add,Variable remove,CollectionAction action,boolean complete)
    {
        // The removed variable is not forwarded, only the index, the added variable, the action
        // and the completion flag.
        evidence.adjustForVariableChange(index,add,action,complete);
    }
    @Override
    public final void linkCollectionChange(int index,Link add,Link remove,CollectionAction action,boolean complete)
    {
        // no-op
    }
    @Override
    public final void statesCollectionChange(Variable value,int index,State add,State remove,CollectionAction action,boolean complete)
    {
        // Neither the added nor the removed State object is passed on, only the owning variable
        // and the position of the change.
        evidence.adjustForStateCount(value,index,action,complete);
    }
    @Override
    public final void distributionChanged(Node node,NodeDistributionKey distKey,NodeDistributionKind value,Distribution newDistribution,Distribution oldDistribution)
    {
        // no-op
    }
    @Override
    public final void noisyNodeTypeChanged(Node node,NoisyType newNoisyType,NoisyType oldNoisyType)
    {
        // no-op
    }
    @Override
    public final void noisyOrderChanged(Link link,NoisyOrder newNoisyOrder,NoisyOrder oldNoisyOrder)
    {
        // no-op
    }
}
