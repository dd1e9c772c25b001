/*
 * Answers queries on a network containing noisy nodes by building an expanded copy in which each
 * noisy node is rewritten by NoisyNodeExpander. It then creates an inference engine on that copy
 * and translates evidence and query distributions across with a two-way variable map. Expansion
 * happens lazily through ensureExpanded, first in the constructor and again after reset. The
 * NetworkChangeInvalidator held here calls reset on any change to the original network. When no
 * node is noisy, the original network stands in for the copy and query returns false, so the
 * caller queries it directly.
 */
package com.selreto.inference;

import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NoisyType;
import com.selreto.TopologicalSortNodeInfo;
import com.selreto.Variable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps a standard inference engine to expand noisy nodes into
 * equivalent nodes which lack the noisy syntax so that we can use
 * the built in inference engine to query the network.
 */
final class NoisyNetworkQuery {

	private Network network;
	/** Held here, as the network holds its monitors only weakly. */
	private NetworkChangeInvalidator networkMonitor;
	/**
	 * Null means the expansion is stale; the same reference as network means there were no noisy
	 * nodes and the maps and engine stay unset.
	 */
	private Network expandedNetwork;
	private Map<Node, Node> nodeMap;
	private Map<Variable, Variable> variableMap;
	/**
	 * Keyed by original noisy node; reset leaves this map in place, and the next expansion
	 * replaces it.
	 */
	private Map<Node, ExpandedNodes> expansions;
	private InferenceFactory inferenceFactory;
	private Inference inferenceEngine;

	public NoisyNetworkQuery(Network network, InferenceFactory inferenceFactory) {
		if (network == null) throw new NullPointerException();
		this.inferenceFactory = inferenceFactory;
		this.network = network;
		this.networkMonitor = new NetworkChangeInvalidator(network, this);
		ensureExpanded();
	}

	private void ensureExpanded() {
		if (expandedNetwork == null) {
			expandNoisyNodes();
		}
	}

	/**
	 * Returns false, leaving evidence and outputs untouched, when the network has no noisy nodes.
	 * Otherwise it copies evidence and requested distributions onto the expanded engine, runs it,
	 * copies results back, evaluates functions and returns true. expandedQuerySort carries the
	 * sort in and out.
	 */
	public final boolean query(
		Inference inference,
		Evidence evidence,
		QueryOptions options,
		QueryOutput output,
		boolean overwriteNullNetworkDiscreteDistribution,
		CharRef<Map<Node, TopologicalSortNodeInfo>> expandedQuerySort)
			throws InconsistentEvidenceException {

		Map<Node, TopologicalSortNodeInfo> querySort = expandedQuerySort.value;
		try {
			ensureExpanded();

			QueryDistributionCollection queryDistributions = inference.getQueryDistributions();

			if (expandedNetwork == network) {
				// no noisy nodes, so the original network is queried directly
				return false;
			}

			// Evidence and requested distributions are keyed by the caller's variables, so
			// variableMap translates each one into the copy's matching variable before the engine
			// sees it.
			AdjacencyMatrix.copyEvidence(evidence, inferenceEngine.getEvidence(), variableMap);
			AdjacencyMatrix.copyDistributionCollection(queryDistributions, inferenceEngine.getQueryDistributions(), variableMap);

			inferenceEngine.query(options, output);

			// Results are mapped back the other way into the caller's collection; one map serves
			// both directions because it holds both pairings.
			AdjacencyMatrix.copyDistributions(queryDistributions, inferenceEngine.getQueryDistributions(), variableMap);

			// PostProcessor gets a fresh reference seeded with the current sort, and whatever it
			// leaves there becomes the value written back below.
			CharRef<Map<Node, TopologicalSortNodeInfo>> querySortRef = new CharRef<Map<Node, TopologicalSortNodeInfo>>(querySort);
			PostProcessor.evaluateFunctions(inference, options, output, querySortRef);
			querySort = querySortRef.value;
		} finally {
			// Runs even when the query throws, so the caller's reference ends with the latest
			// sort, which is the incoming one if evaluation never replaced it.
			expandedQuerySort.value = querySort;
		}
		return true;

	}

	private void expandNoisyNodes() {
		List<Node> noisyNodes = new ArrayList<Node>();
		for (int i = 0; i < network.getNodes().size(); i++) {
			Node node = network.getNodes().get(i);
			if (node.getDistributionOptions().getNoisyType() != NoisyType.NONE) {
				noisyNodes.add(node);
			}
		}
		if (noisyNodes.size() == 0) {
			// No noisy nodes so we can just use the original network
			expandedNetwork = network;
			return;
		}
		// Expansion edits this copy only, so the caller's network keeps its noisy nodes.
		expandedNetwork = network.copy();
		expandedNetwork.setIsInternal(true);

		nodeMap = new HashMap<Node, Node>();
		variableMap = new HashMap<Variable, Variable>();
		// Variable order will be the same in the copied network
		for (int i = 0; i < network.getNodes().size(); i++) {
			Node node = network.getNodes().get(i);
			Node newNode = expandedNetwork.getNodes().get(i);
			nodeMap.put(node, newNode);
		}
		for (int i = 0; i < network.getVariables().size(); i++) {
			Variable variable = network.getVariables().get(i);
			Variable newVariable = expandedNetwork.getVariables().get(i);
			variableMap.put(variable, newVariable);
			// Both directions go into one map: for an original variable A and its copy A', A gives
			// A' and A' gives A.
			variableMap.put(newVariable, variable);
		}
		expansions = new HashMap<Node, ExpandedNodes>();

		for (Node node : noisyNodes) {
			Node newNode = nodeMap.get(node);
			ExpandedNodes expanded = NoisyNodeExpander.expand(newNode);
			expansions.put(node, expanded);
		}

		// The engine is created after every noisy node has been expanded, so it is built on the
		// final topology.
		inferenceEngine = inferenceFactory.createInferenceEngine(expandedNetwork);
	}

	/**
	 * Only clears state; the rebuild waits until the next ensureExpanded call, in query.
	 */
	public final void reset() {
		expandedNetwork = null;
		nodeMap = null;
		variableMap = null;
		inferenceEngine = null;
	}

}
