/*
 * Passes messages through a tree of propagation nodes. propagate starts one pass at each node
 * without a parent. For each neighbor of a node, propagateNode saves the neighbor's old
 * distribution, overwrites it with the node's marginal and divides the old one out. It then
 * multiplies the result into that neighbor's first neighbor and recurses from there, so
 * distributions are replaced and updated in place.
 */
package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.PropagationMethod;
import com.selreto.Table;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;
import com.selreto.VariableValueType;

import java.util.ArrayList;
import java.util.List;

final class CliqueState {

    public List<PropagationNode> nodes = new ArrayList<PropagationNode>();
    public List<PropagationNode> parents = new ArrayList<PropagationNode>();
    public List<PropagationNode> children = new ArrayList<PropagationNode>();
    public Double normalizer;

    /**
     * Only parentless nodes start a pass; every other node is reached through the recursion.
     */
    public final void propagate(final PropagationMethod propagationMethod) {
        for (int i=0; i<nodes.size(); i++) {
            PropagationNode node = nodes.get(i);
            if (node.parent == null) {
                propagateNode(node, propagationMethod);
            }
        }
    }

    private void propagateNode(final PropagationNode node, final PropagationMethod propagationMethod) {

        for (PropagationNode neighbor : node.neighbors) {

            // A blocked neighbor aborts the whole pass with an exception instead of being skipped.
            if (neighbor.blocked) {
                throw new UnsupportedOperationException();
            }

            PropagationNode child = neighbor;
            // The neighbor's first neighbor receives the message.
            PropagationNode parent = neighbor.neighbors[0];

            Distribution factor = null;
            // Copy the old message before it is overwritten so it can be divided out later; a
            // fixed receiver skips this and leaves factor null.
            if (!parent.fixed) {
                factor = child.distribution.copy();
            }

            if (child.distribution instanceof CLGaussian) {
                // Keep only the child variables that also appear in the node's distribution.

                VariableContextCollection childVariables = child.distribution.getSortedVariables();
                VariableContextCollection parentVariables = node.distribution.getSortedVariables();

                List<VariableContext> headVariables = new ArrayList<VariableContext>(childVariables.size());
                boolean allDiscrete = true;
                for (int j=0; j<childVariables.size(); j++) {
                    VariableContext vc = childVariables.get(j);
                    if (parentVariables.contains(vc, true)) {
                        if (vc.getVariable().getValueType() == VariableValueType.CONTINUOUS) {
                            allDiscrete = false;
                        }
                        headVariables.add(vc);
                    }
                }
                // If no shared variable is continuous the message becomes a discrete table; one
                // continuous variable is enough to keep it a CLGaussian.
                if (allDiscrete) {
                    child.distribution = new Table(headVariables, HeadTail.HEAD);     // Back to a discrete table.
                } else {
                    child.distribution = new CLGaussian(headVariables, HeadTail.HEAD);
                }
            }

            // Unlock so that marginalize can write the node's marginal into it.
            child.distribution.setLocked(false);
            child.distribution.marginalize(node.distribution, propagationMethod);

            // Same test as the copy above, so factor is never null here.
            if (!parent.fixed) {
                child.distribution.getTable().divideInPlace(factor.getTable());
            }
            // Multiply in place only for a table message into a writable receiver; otherwise
            // multiply builds a new distribution that replaces the receiver's.
            if (child.distribution instanceof Table && !parent.distribution.isReadOnly()) {

                parent.distribution.getTable().multiplyInPlace(child.distribution.getTable());
            } else {
                parent.distribution = parent.distribution.multiply(child.distribution);
            }

            // Recursing here pushes the receiver's update onward before this node's next neighbor
            // is handled.
            propagateNode(parent, propagationMethod);
        }
    }
}
