/*
 * Keeps a RelevanceTreeInference in step with edits to the network it monitors. Node, variable,
 * link and state collection changes mark the structure dirty, but only on the notification flagged
 * complete. Noisy type and order changes always mark the structure dirty. A distribution change
 * marks only the evidence dirty, so the built structure is kept.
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

final class InferenceInvalidator2 implements NetworkMonitor
{
    private RelevanceTreeInference inference;

    /// <summary>
    /// Initializes a new instance of the InferenceInvalidator2 class.
    /// </summary>
    /// <param name="network">The network which will be monitored.</param>
    public InferenceInvalidator2(Network network,RelevanceTreeInference inference)
    {                                  
        if (network == null)
        {
            throw new NullPointerException("network");
        }

        // From here on, the network calls this monitor on each change it reports.
        network.addMonitor(this);
            
        this.inference=inference;
    }

    @Override
    public final void nodeCollectionChange(int index, Node add, Node remove, CollectionAction action, boolean complete)
    {
        // Notifications not flagged complete are ignored.
        if (complete)
        {
            this.inference.markStructureDirty();
        }
    }

    @Override
    public final void variableCollectionChange(int index, Variable add, Variable remove, CollectionAction action, boolean complete)
    {
        if (complete)
        {
            this.inference.markStructureDirty();
        }
    }

    @Override
    public final void linkCollectionChange(int index, Link add, Link remove, CollectionAction action, boolean complete)
    {
        if (complete)
        {
            this.inference.markStructureDirty();
        }
    }

    @Override
    public final void statesCollectionChange(Variable variable, int index, State add, State remove, CollectionAction action, boolean complete)
    {
        if (complete)
        {
            this.inference.markStructureDirty();
        }
    }

    @Override
    public final void distributionChanged(Node node, NodeDistributionKey key, NodeDistributionKind kind, Distribution newDistribution, Distribution oldDistribution)
    {
        // A parameter change keeps the structure, so only evidence-level results are invalidated,
        // and there is no complete flag to check.
        this.inference.markEvidenceDirty();
    }

    @Override
    public final void noisyNodeTypeChanged(Node node, NoisyType newNoisyType, NoisyType oldNoisyType)
    {
        // Noisy settings shape the built structure, so every such change marks it dirty.
        this.inference.markStructureDirty();
    }

    @Override
    public final void noisyOrderChanged(Link link, NoisyOrder newNoisyOrder, NoisyOrder oldNoisyOrder)
    {
        this.inference.markStructureDirty();
    }


}
