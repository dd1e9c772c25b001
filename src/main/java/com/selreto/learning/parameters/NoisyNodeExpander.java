/*
 * Serves two purposes: a static rewrite of a noisy node in its network, and a per-node, per-order
 * cache of distributions. decompose gets the leaf nodes from EvidenceScope.copyLeafUtilityNodes
 * and merges them two at a time into plain copies of the node until one remains. It then adds a
 * leak node that carries the order-0 distribution. Finally it removes the node's incoming links
 * and links the remaining chain node and the leak node into the node. The instance cache is keyed
 * by Node.getIndex() and fills lazily from getDistribution.
 */
package com.selreto.learning.parameters;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.NoisyType;
import com.selreto.TemporalType;
import com.selreto.inference.EvidenceScope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class NoisyNodeExpander
{


    /**
     * One map per node, from distribution order to a distribution created on first request.
     */
    private List<Map<Integer, Distribution>> distributionsByNode;


    /**
     * Requires a non-null, CONTEMPORAL node whose noisy type is not NONE, and changes the node's
     * network in place. The result lists the named copied nodes, the chain nodes and the leak
     * node.
     */
    public static DecompositionResult decompose(Node node)
    {
        if (node == null)
        {
            throw new NullPointerException("node");
        }

        final NoisyType noisyType = node.getDistributionOptions().getNoisyType();
        if (noisyType ==  NoisyType.NONE)
        {
            throw new IllegalArgumentException(String.format("Node has [%s] equal to [%s]", NoisyType.class, NoisyType.NONE));
        }


        final Network network = node.getNetwork();

        if (node.getTemporalType() != TemporalType.CONTEMPORAL)
        {
            throw new UnsupportedOperationException("Only supported for non temporal noisy nodes.");
        }


        // Gives fresh suffixes for the new node and variable names. The copying call uses a
        // separate inference IdGenerator.
        final IdGenerator idGenerator = new IdGenerator();

        final DecompositionResult result = new DecompositionResult();

        final ArrayList<Node> leafNodes = new ArrayList<Node>();

        // expand into nodes
        final Map<String, Node> expandedNodes = EvidenceScope.copyLeafUtilityNodes(node, network, leafNodes, new com.selreto.inference.IdGenerator());
        // Every expanded node is recorded under its name in the result.
        for (Map.Entry<String, Node> pair : expandedNodes.entrySet())
        {
            result.addNamedNode(pair.getKey(), pair.getValue());
        }


        Node leakNode = null;



        // create nodes
        // create distributions

        // link leaf nodes

        final LinkedList<Node> queue = new LinkedList<Node>(leafNodes);
        // Each pass links the first two queued nodes into a new copy and queues that copy at the
        // back, so n leaves give n-1 new nodes. For example, L1,L2,L3 gives N1(L1,L2) and then
        // N2(L3,N1). With no leaves the queue starts empty.
        while (queue.size() > 1)
        {
            final Node A = queue.removeFirst();
            final Node B = queue.removeFirst();


            // add node
            final Node newNode = node.copy();
            // The copy's options become NONE, and the original noisy type goes onto its new
            // distribution instead, at the XmlNumbers call below.
            newNode.getDistributionOptions().setNoisyType(NoisyType.NONE);
            newNode.setName(idGenerator.nextId());


            // rename copied variables
            for (int i = 0; i < newNode.getVariables().size(); i++)
            {
                // Each variable name gets a unique id suffix and loses its alias, so the copy's
                // variables differ from the original's.
                newNode.getVariables().get(i).setName(newNode.getVariables().get(i).getName() + "_" + idGenerator.nextId());
                newNode.getVariables().get(i).setExpressionAlias(null);
            }
            network.getNodes().add(newNode);
            result.addNode(newNode);



            // link them
            network.getLinks().add(new Link(A, newNode));
            network.getLinks().add(new Link(B, newNode));

            final Distribution distribution = newNode.newDistribution();
            XmlNumbers.setNoisyType(distribution, node.getDistributionOptions().getNoisyType());
            newNode.setDistribution(distribution);

            queue.addLast(newNode);

        }


        // Add leak node
        leakNode = node.copy();
        leakNode.getDistributionOptions().setNoisyType(NoisyType.NONE);

        // Named as the original node name, then "_Leak_", then a fresh id.
        leakNode.setName(node.getName() + "_Leak_" + idGenerator.nextId());

        // rename copied variables
        for (int i = 0; i < leakNode.getVariables().size(); i++)
        {
            leakNode.getVariables().get(i).setName(leakNode.getVariables().get(i).getName() + "_" + idGenerator.nextId());
            leakNode.getVariables().get(i).setExpressionAlias(null);
        }
        network.getNodes().add(leakNode);
        result.setLeakNode(leakNode);


        // copy only leaky distribution
        final NodeDistributionKey leakyKey = new NodeDistributionKey(0, node);
        // The leak uses only the node's order-0 distribution. If the node has no order-0
        // distribution, the leak node gets no new distribution here.
        final Distribution leakyDistribution = node.getDistributions().get(leakyKey);

        if (leakyDistribution != null)
        {

            final Distribution newLeakyDistribution = leakNode.newDistribution();

            // The table is copied first, and the CLGaussian branch then copies the mean and
            // variance on their own.
            leakyDistribution.getTable().copyTo(newLeakyDistribution.getTable());

            // CLGaussian also copies mean and variance.
            final CLGaussian gaussian = (newLeakyDistribution instanceof CLGaussian ? (CLGaussian)newLeakyDistribution : null);
            if (gaussian != null)
            {
                // Both sides must have a single table entry, one continuous head and no continuous
                // tail. If not, the exception is thrown after the nodes and links above have
                // already been added.
                if (gaussian.getTable().size() != 1)
                {
                    throw new UnsupportedOperationException();
                }
                if (gaussian.getSortedContinuousHead().size() != 1)
                {
                    throw new UnsupportedOperationException();
                }
                if (gaussian.getSortedContinuousTail().size() != 0)
                {
                    throw new UnsupportedOperationException();
                }


                // we should only have 1 mean and variance
                final CLGaussian distributionGaussian = (CLGaussian)leakyDistribution;



                if (distributionGaussian.getTable().size() != 1)
                {
                    throw new UnsupportedOperationException();
                }
                if (distributionGaussian.getSortedContinuousHead().size() != 1)
                {
                    throw new UnsupportedOperationException();
                }
                if (distributionGaussian.getSortedContinuousTail().size() != 0)
                {
                    throw new UnsupportedOperationException();
                }

                // Copies entry 0, mean (0,0) and variance (0,0), the only values allowed by the
                // checks.
                gaussian.getTable().set(0, distributionGaussian.getTable().get(0));
                gaussian.setMean(0, 0, distributionGaussian.getMean(0, 0));
                gaussian.setVariance(0, 0, distributionGaussian.getVariance(0, 0));


            }

            leakNode.setDistribution(newLeakyDistribution);
        }


        // remove initial links


        for (int i=node.getLinksIn().size()-1; i >= 0; i--)
        {
            network.getLinks().remove(node.getLinksIn().get(i));
        }


        // The noisy type is saved before it is cleared, so it can be stamped on the node's new
        // distribution.
        final NoisyType nodeNoisyType = node.getDistributionOptions().getNoisyType();
        node.getDistributionOptions().setNoisyType(NoisyType.NONE);

        // When there were leaves, exactly one merged node remains in the queue.
        if (queue.size() > 0)
        {
            final Node last = queue.removeFirst();
            // link last to node
            network.getLinks().add(new Link(last, node));
        }


        if (leakNode != null)
        {
            network.getLinks().add(new Link(leakNode, node));
        }

        // Created only after relinking, when the node's parents are the final chain node and the
        // leak node.
        final Distribution nodeDist = node.newDistribution();
        XmlNumbers.setNoisyType(nodeDist, nodeNoisyType);
        node.setDistribution(nodeDist);


        return result;
    }


    /**
     * Creates one empty map per node, based on the node count at construction.
     */
    public NoisyNodeExpander(Network network)
    {
        distributionsByNode = new ArrayList<Map<Integer,Distribution>>(network.getNodes().size());
        for (int i=0; i < network.getNodes().size(); i++)
        {
            distributionsByNode.add(new HashMap<Integer,Distribution>());
        }
    }


    /**
     * Returns the cached distribution for this node index and order, and creates it with
     * newDistribution(order) on the first call.
     */
    public Distribution getDistribution(Node node, int order)
    {
        Map<Integer, Distribution> map = distributionsByNode.get(node.getIndex());
        Distribution distribution = map.get(order);
        if (distribution == null)
        {
            distribution = node.newDistribution(order);
            map.put(order, distribution);
        }
        return distribution;
    }


}
