package com.selreto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Decomposes a network so that each node contains a single variable.
 */
public final class Decomposer {

    private Decomposer() {
    }

    /**
     * Factors a <code>Network</code> specified in <code>network</code>.
     *
     * @param network The <code>Network</code> to decompose.
     * @param options The <code>DecomposeOptions</code> used to configure the decomposition process.
     * @throws NullPointerException if <code>network</code> is null.
     * @throws NullPointerException if <code>options</code> is null.
     * @return A <code>DecomposeOutput</code> containing information about the decomposition.
     */
    public static DecomposeOutput decompose(Network network, DecomposeOptions options) {
        if (network == null) {
            throw new NullPointerException("network");
        } else if (options == null) {
            throw new NullPointerException("options");
        }
        // create the new network
        Network newNetwork = new Network();
        newNetwork.setName(network.getName());
        newNetwork.setDescription(network.getDescription());
        // the node copies keep their group names, so the groups must exist first
        for (NodeGroup nodeGroup : network.getNodeGroups()) {
            newNetwork.getNodeGroups().add(nodeGroup.copy());
        }
        // add nodes
        // maps old variables to new ones and new variables back to old ones
        Map<Variable, Variable> newToOldVar = new HashMap<Variable, Variable>(network.getVariables().size());
        // lookup between old and new node indexes.  
        // Index of first node in new network that corresponds to old one or null if there is no corresponding node.
        Integer[] oldNodeToNewFirstIndexMap = new Integer[network.getNodes().size()];  
        for (int i = 0; i < network.getNodes().size(); i++) {
            Node oldNode = network.getNodes().get(i);
            NodeVariableCollection oldNodeVariables = oldNode.getVariables();
            int nodeVarsCount = oldNodeVariables.size();
            if (oldNode.getDistributionOptions().getNoisyType() != NoisyType.NONE) {
                throw new UnsupportedOperationException("Decomposition of networks containing noisy nodes is not supported.");
            }
            if (oldNode.getVariables().size() > 0) { // don't bother with nodes without variables
                // add a node for each variable in the old node
                oldNodeToNewFirstIndexMap[oldNode.getIndex()] = newNetwork.getNodes().size();
                double width = options.getNodeWidthOverride() == null ? oldNode.getBounds().getWidth() : options.getNodeWidthOverride();
                for (int j = 0; j < nodeVarsCount; j++) {
                    Variable oldVar = oldNodeVariables.get(j);
                    Variable newVar = oldVar.copy();
                    newToOldVar.put(oldVar, newVar);
                    newToOldVar.put(newVar, oldVar);
                    Node newNode = oldNode.copy();
                    if (newNode.getDistributionOptions().getHasZeroIntercepts()) {
                        throw new UnsupportedOperationException("Decomposer does not support HasZeroIntercepts node distribution option.");
                    }
                    newNode.setName(newVar.getName());
                    
                    newNode.getVariables().clear();
                    newNode.getVariables().add(newVar);
                    // offset the bounds of each new node
                    Bounds bounds = oldNode.getBounds();
                    bounds = new Bounds(bounds.getX() + (width + options.getGap()) * j, bounds.getY() + options.getGap() * j, width, bounds.getHeight());
                    newNode.setBounds(bounds);
                    newNetwork.getNodes().add(newNode);
                }
            }
        }
        // process the old nodes in topological order
        Node[] oldNodes = TopologicalSort.sort(network);
        for (int i = 0; i < oldNodes.length; i++) {
            Node oldNode = oldNodes[i];
            for (Variable oldVar : oldNode.getVariables()) {
                Variable newVar = newToOldVar.get(oldVar);
                // add old links
                for (Link oldLink : oldNode.getLinksIn()) {
                    Node oldInNode = oldLink.getFrom();
                    Integer newIndex = oldNodeToNewFirstIndexMap[oldInNode.getIndex()];
                    if (newIndex != null) {
                        for (int k = 0; k < oldInNode.getVariables().size(); k++) {
                            Link newLink = new Link(newNetwork.getNodes().get(newIndex + k), newVar.getNode(), oldLink.getTemporalOrder());
                            newNetwork.getLinks().add(newLink);
                        }
                    }
                }
            }
            Integer nodeIndex = oldNodeToNewFirstIndexMap[oldNode.getIndex()];
            if (nodeIndex != null) {
                int firstNewNodeIndex = nodeIndex;
                int lastNewNodeIndex = firstNewNodeIndex + oldNode.getVariables().size();
                List<Node> discreteNodes = new ArrayList<Node>();
                List<Node> continuousNodes = new ArrayList<Node>();
                for (int j = firstNewNodeIndex; j < lastNewNodeIndex; j++) {
                    Node newNode = newNetwork.getNodes().get(j);
                    if (newNode.getVariables().get(0).getValueType() == VariableValueType.DISCRETE) {
                        discreteNodes.add(newNode);
                    } else {
                        continuousNodes.add(newNode);
                    }
                }
                List<Node> newNodes = new ArrayList<Node>(discreteNodes.size() + continuousNodes.size());
                newNodes.addAll(discreteNodes);
                newNodes.addAll(continuousNodes);
                // add links according to the ordering
                for (int j = 0; j < newNodes.size(); j++) {
                    Node newJ = newNodes.get(j);
                    final Boolean jSingleContinuousVar = newJ.getVariables().size() == 1
                            ? newJ.getVariables().get(0).getValueType() == VariableValueType.CONTINUOUS
                            : (Boolean) null;
                    for (int k = j + 1; k < newNodes.size(); k++) {
                        Node newK = newNodes.get(k);
                        final Boolean kSingleContinuousVar = newK.getVariables().size() == 1
                                ? newK.getVariables().get(0).getValueType() == VariableValueType.CONTINUOUS
                                : (Boolean) null;

                        // link each node to every later node
                        Link newLink = new Link(newJ, newK);
                        newNetwork.getLinks().add(newLink);
                    }
                }

                // for each distribution
                for (Map.Entry<NodeDistributionKey,Distribution> entry : oldNode.getDistributions().entrySet()) {
                    Distribution oldDist = entry.getValue();
                    if (oldDist == null) continue;
                    int order = entry.getKey().getOrder();
                    Distribution newDist = remapDistribution(newNetwork, oldNodeToNewFirstIndexMap, oldDist);

                    // factor out each node except the first, from last to first
                    for (int j = newNodes.size() - 1; j > 0; j--) {
                        Node newNodeJ = newNodes.get(j);
                        // only single variable nodes get new distributions
                        if (newNodeJ.getVariables().size() != 1) continue;
                        Variable newVar = newNodeJ.getVariables().get(0);
                        MutablePair<Distribution, Distribution> factors = new MutablePair<Distribution, Distribution>();
                        // if this is a mixed distribution
                        CLGaussian cg = null;
                        if (newDist instanceof CLGaussian) {
                            cg = (CLGaussian)newDist;
                            if (cg.getSortedContinuousHead().size() == 0) {
                                cg = null;
                            }
                        }
                        if (cg != null) {
                            factorOutGaussianVariable(newVar, cg, factors);
                        } else {
                            factorOutVariable(newVar, newDist.getTable(), factors);
                        }
                        factors.second.getTable().normalize(true);
                        newDist = factors.first;
                        Distribution condDist = factors.second;
                        NodeDistributionKey key = new NodeDistributionKey(order, null);
                        newNodeJ.getDistributions().set(key, condDist);
                    }
                    NodeDistributionKey key = new NodeDistributionKey(order, null);
                    newNodes.get(0).getDistributions().set(key, newDist);
                }
            }
        }

        ParameterCountOptions parameterCountOptions = new ParameterCountOptions();
        parameterCountOptions.setExcludeNullDistributions(true);
        if (ParameterCounter.getParameterCount(network, parameterCountOptions) != ParameterCounter.getParameterCount(newNetwork, parameterCountOptions)) {
            throw new IllegalStateException("Unexpected exception.  Parameter count of decomposed network does not equal that of the original network.");
        }
        return new DecomposeOutput(network, newNetwork, newToOldVar);
    }

    /**
     * Factors out <code>item</code> from a <code>Table</code> <code>table</code>.
     * The marginal distribution is returned in <code>factors.first</code>, the
     * conditional distribution in <code>factors.second</code>.
     */
    private static void factorOutVariable(Variable item, Table table, MutablePair<Distribution, Distribution> factors) {
        // get a list of all variables except the variable we want to factor out
        List<VariableContext> factor1Vars = new ArrayList<VariableContext>(table.getSortedVariables().size() - 1);
        for (VariableContext context : table.getSortedVariables()) {
            if (!(context.getVariable() == item && context.getHeadTail() == HeadTail.HEAD)) {
                factor1Vars.add(context);
            }
        }
        // copy dist
        final Table factor2Table = new Table(table);
        // marginalize out the variable to get the prior factor
        final Table factor1Table = new Table(factor1Vars);
        factor1Table.marginalize(table);
        // get the conditional factor
        factor2Table.divideInPlace(factor1Table);
        // set the outs
        factors.first = factor1Table;
        factors.second = factor2Table;
    }

    /**
     * Factors out <code>oldVar</code> from <code>clg</code>. The marginal
     * distribution is returned in <code>factors.first</code>, the conditional
     * distribution in <code>factors.second</code>.
     */
    private static void factorOutGaussianVariable(Variable oldVar, CLGaussian clg, MutablePair<Distribution, Distribution> factors) {
        if (oldVar.getValueType() == VariableValueType.DISCRETE) {
            throw new UnsupportedOperationException("Not implemented for mixed multi variable nodes.");
        }
        for (Variable v : oldVar.getNode().getVariables()) {
            if (v.getValueType() == VariableValueType.DISCRETE) {
                throw new UnsupportedOperationException("Not implemented for mixed multi variable nodes.");
            }
        }
        // get the reduced clg
        List<VariableContext> factor1Vars = new ArrayList<VariableContext>(clg.getSortedVariables().size() - 1);
        factor1Vars.addAll(clg.getTable().getSortedVariables());
        factor1Vars.addAll(clg.getSortedContinuousTail());
        for (VariableContext context : clg.getSortedContinuousHead()) {
            if (context.getVariable() != oldVar) {
                factor1Vars.add(context);
            }
        }

        // get factor 1
        CLGaussian factor1CLG = new CLGaussian(factor1Vars);
        factor1CLG.marginalize(clg);
        // get factor 2
        Distribution factor2CLG = clg.divide(factor1CLG);

        // we're done
        factors.first = factor1CLG;
        factors.second = factor2CLG;
    }

    /**
     * Takes a distribution for an old node, and maps all the variables to the
     * equivalent newly decomposed variables
     */
    private static Distribution remapDistribution(Network newNetwork, Integer[] oldNodeToNewFirstIndexMap, Distribution oldDist) {
        if (oldDist == null) return null;
        Table oldTab = oldDist.getTable();
        // new contexts for the table variables, in the order of the old table
        List<VariableContext> newTableVars = new ArrayList<VariableContext>(oldTab.getSortedVariables().size());
        List<VariableContext> newExternalVars = new ArrayList<VariableContext>(oldDist.getSortedVariables().size());
        for (int i = 0; i < oldTab.getSortedVariables().size(); i++) {
            final VariableContext oldContext = oldTab.getSortedVariables().get(i);
            Variable oldVar = oldContext.getVariable();
            int newIndex = oldNodeToNewFirstIndexMap[oldVar.getNode().getIndex()] +
                    oldVar.getNode().getVariables().indexOf(oldVar);
            Variable newVar = newNetwork.getNodes().get(newIndex).getVariables().get(0);
            final VariableContext newContext = new VariableContext(newVar, oldContext.getTime(), oldContext.getHeadTail());
            newTableVars.add(newContext);
            newExternalVars.add(newContext);
        }
        CLGaussian oldCLG = null;
        if (oldDist instanceof CLGaussian) {
            oldCLG = (CLGaussian)oldDist;
        }
        if (oldCLG != null) {
            for (int i = 0; i < oldCLG.getTable().size(); i++) {
                for (int j = 0; j < oldCLG.getSortedContinuousHead().size(); j++) {
                    if (oldCLG.getVariance(i, j) == 0) {
                        throw new UnsupportedOperationException("Decomposer does not support distributions with zero variance");
                    }
                }
            }
            // new contexts for the continuous head and tail variables, in the order of the old distribution
            List<VariableContext> newHeadVars = new ArrayList<VariableContext>();
            List<VariableContext> newTailVars = new ArrayList<VariableContext>();
            for (VariableContext oldContext : oldCLG.getSortedContinuousHead()) {
                Variable oldVar = oldContext.getVariable();
                int newIndex = oldNodeToNewFirstIndexMap[oldVar.getNode().getIndex()] +
                        oldVar.getNode().getVariables().indexOf(oldVar);
                Variable newVar = newNetwork.getNodes().get(newIndex).getVariables().get(0);
                final VariableContext newContext = new VariableContext(newVar, oldContext.getTime(), HeadTail.HEAD);
                newHeadVars.add(newContext);
                newExternalVars.add(newContext);
            }
            for (VariableContext oldContext : oldCLG.getSortedContinuousTail()) {
                Variable oldVar = oldContext.getVariable();
                int newIndex = oldNodeToNewFirstIndexMap[oldVar.getNode().getIndex()] +
                    oldVar.getNode().getVariables().indexOf(oldVar);
                Variable newVar = newNetwork.getNodes().get(newIndex).getVariables().get(0);
                final VariableContext newContext = new VariableContext(newVar, oldContext.getTime(), HeadTail.TAIL);
                newTailVars.add(newContext);
                newExternalVars.add(newContext);
            }
            // copy dist
            CLGaussian newCLG = new CLGaussian(newExternalVars);
            // build internal maps
            VariableMap newToOldHead = new VariableMap(newCLG.getSortedContinuousHead(), newHeadVars);
            VariableMap newToOldTail = new VariableMap(newCLG.getSortedContinuousTail(), newTailVars);
            TableIterator iterator = new TableIterator(newCLG.getTable(), newTableVars);
            Table oldTabForDist = oldDist.getTable();

            int oldTableSize = oldDist.getTable().size();
            int newHeadSize = newHeadVars.size();
            int newTailSize = newTailVars.size();

            for (int i = 0; i < oldTableSize; i++) {
                iterator.setValue(oldTabForDist.get(i));
                int tableRow = iterator.getTableRow();
                for (int j = 0; j < newHeadSize; j++) {
                    newCLG.setMean(tableRow, newToOldHead.get(j), oldCLG.getMean(i, j));
                    int j1 = newToOldHead.get(j);
                    for (int k = j; k < newHeadSize; k++) {
                        int k1 = newToOldHead.get(k);
                        final double covariance = oldCLG.getCovariance(i, j, k);
                        newCLG.setCovariance(tableRow, j1, k1, covariance);
                    }
                    for (int k = 0; k < newTailSize; k++) {
                        newCLG.setWeight(tableRow, j1, newToOldTail.get(k), oldCLG.getWeight(i, j, k));
                    }
                }
                iterator.increment();
            }
            return newCLG;
        } else {
            // create new
            Table newTab = new Table(newExternalVars);
            TableIterator iterator = new TableIterator(newTab, newTableVars);
            // precompute for speed
            Table oldTabForDist = oldDist.getTable();
            int oldTableSize = oldDist.getTable().size();
            // copy the values in the order of the old table
            for (int i = 0; i < oldTableSize; i++) {
                iterator.setValue(oldTabForDist.get(i));
                iterator.increment();
            }
            return newTab;
        }
    }
}
