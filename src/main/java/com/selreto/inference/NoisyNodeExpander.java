/*
 * Rewrites one non-temporal noisy node, in place within its own network, into plain nodes. Head
 * nodes gathered through EvidenceScope are merged pairwise into new reduced nodes, and a leak node
 * copies the node's first distribution. The original node then loses its old parents and takes the
 * last reduced node and the leak as parents, with a fresh distribution built from its former noisy
 * type. Separately, instances hold a cache of double tables keyed by layer, node index and s,
 * written by store and read by lookup.
 */
package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.NoisyType;
import com.selreto.TemporalType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class NoisyNodeExpander {
	/**
	 * Multiplier in the cache key; keys stay distinct only while node indexes are below it, e.g.
	 * with stride 10, layer 1 at index 3 and layer 0 at index 13 both give 13.
	 */
	private int stride;
	private Map<Integer, Map<Integer, double[][]>> cache
		= new HashMap<Integer, Map<Integer,double[][]>>();

	/**
	 * Throws for a null node, a node whose noisy type is NONE, or a node that is not CONTEMPORAL.
	 * The returned ExpandedNodes records the named nodes from EvidenceScope and each reduced node,
	 * but not the leak.
	 */
	public static ExpandedNodes expand(Node node) {
		if (node == null) throw new NullPointerException("node");
		NoisyType noisyType = node.getDistributionOptions().getNoisyType();
		if (noisyType == NoisyType.NONE) {
			throw new IllegalArgumentException(String.format("Node has [%s] equal to [%s]", NoisyType.class, NoisyType.NONE));
		}
		Network network = node.getNetwork();

		if (node.getTemporalType() != TemporalType.CONTEMPORAL) {
			throw new UnsupportedOperationException("Only supported for non temporal noisy nodes.");
		}

		IdGenerator nextNumber = new IdGenerator();
		ExpandedNodes expandedNodes = new ExpandedNodes();
		List<Node> heads = new ArrayList<Node>();

		// heads starts empty and is passed in; whatever the call leaves in it becomes the input to
		// the pairwise merge below.
		Map<String, Node> mapping = EvidenceScope.copyLeafUtilityNodes(node, network, heads, nextNumber);
		for (Map.Entry<String, Node> kvp : mapping.entrySet()) {
			expandedNodes.putNamed(kvp.getKey(), kvp.getValue());
		}

		Node tail = null;

		// Combine the heads pairwise until a single node remains
		LinkedList<Node> noisyList = new LinkedList<Node>(heads);
		// With heads A, B, C: A and B merge into R1, leaving C, R1; those merge into R2, which
		// remains alone. n heads give n-1 reduced nodes, and zero or one head skips the loop.
		while (noisyList.size() > 1) {
			Node head1 = noisyList.removeFirst();
			Node head2 = noisyList.removeFirst();

			// Each reduced node is a non-noisy copy with a fresh name and suffixed variable names
			// and no expression alias, so it cannot clash with the original node's names.
			Node reduced = node.copy();
			reduced.getDistributionOptions().setNoisyType(NoisyType.NONE);
			reduced.setName(nextNumber.next());
			for (int i = 0; i < reduced.getVariables().size(); i++) {
				reduced.getVariables().get(i).setName(reduced.getVariables().get(i).getName() + "_" + nextNumber.next());
				reduced.getVariables().get(i).setExpressionAlias(null);
			}

			network.getNodes().add(reduced);
			expandedNodes.addNode(reduced);

			network.getLinks().add(new Link(head1, reduced));
			network.getLinks().add(new Link(head2, reduced));

			Distribution distribution = reduced.newDistribution();

			EvidenceScope.applyNoisyType(distribution, node.getDistributionOptions().getNoisyType());
			reduced.setDistribution(distribution);

			// Appending to the back processes earlier pairs first, so the merges form a balanced
			// tree, not a single chain.
			noisyList.addLast(reduced);
		}

		Node leak;

		leak = node.copy();
		leak.getDistributionOptions().setNoisyType(NoisyType.NONE);
		leak.setName(node.getName() + "_Leak_" + nextNumber.next());
		for (int i = 0; i < leak.getVariables().size(); i++) {
			leak.getVariables().get(i).setName(leak.getVariables().get(i).getName() + "_" + nextNumber.next());
			leak.getVariables().get(i).setExpressionAlias(null);
		}
		network.getNodes().add(leak);

		// Only the distribution at key index 0 seeds the leak; if there is none, the leak gets no
		// distribution of its own.
		Distribution leakyDistribution = node.getDistributions().get(new NodeDistributionKey(0, node));
		if (leakyDistribution != null) {
			Distribution leakDistribution = leak.newDistribution();

			leakyDistribution.getTable().copyTo(leakDistribution.getTable());
			// For a conditional linear Gaussian, both sides must have one table entry, one
			// continuous head and no continuous tail; then the weight, mean and variance at index
			// 0 are copied across.
			CLGaussian clGaussianLeakDistribution = (leakDistribution instanceof CLGaussian) ? (CLGaussian) leakDistribution : null;
			if (clGaussianLeakDistribution != null) {
				if (clGaussianLeakDistribution.getTable().size() != 1) {
					throw new UnsupportedOperationException();
				}
				if (clGaussianLeakDistribution.getSortedContinuousHead().size() != 1) {
					throw new UnsupportedOperationException();
				}
				if (clGaussianLeakDistribution.getSortedContinuousTail().size() != 0) {
					throw new UnsupportedOperationException();
				}
				CLGaussian clGaussian = (CLGaussian) leakyDistribution;
				if (clGaussian.getTable().size() != 1) {
					throw new UnsupportedOperationException();
				}
				if (clGaussian.getSortedContinuousHead().size() != 1) {
					throw new UnsupportedOperationException();
				}
				if (clGaussian.getSortedContinuousTail().size() != 0) {
					throw new UnsupportedOperationException();
				}
				clGaussianLeakDistribution.getTable().set(0, clGaussian.getTable().get(0));
				clGaussianLeakDistribution.setMean(0, 0, clGaussian.getMean(0, 0));
				clGaussianLeakDistribution.setVariance(0, 0, clGaussian.getVariance(0, 0));
			}
			leak.setDistribution(leakDistribution);
		}

		// Every original parent link is removed, so the node's only parents become the tree root
		// and the leak added below.
		for (int i = node.getLinksIn().size() - 1; i >= 0; i--) {
			network.getLinks().remove(node.getLinksIn().get(i));
		}

		// Read before the clear on the next line, because that clear would otherwise lose the type
		// needed for the new distribution.
		noisyType = node.getDistributionOptions().getNoisyType();
		node.getDistributionOptions().setNoisyType(NoisyType.NONE);

		// After the loop at most one node remains; with zero heads the node gets only the leak as
		// parent.
		if (noisyList.size() > 0) {
			Node head = noisyList.removeFirst();
			network.getLinks().add(new Link(head, node));
		}

		if (leak != null) {
			network.getLinks().add(new Link(leak, node));
		}

		Distribution distribution = node.newDistribution();
		EvidenceScope.applyNoisyType(distribution, noisyType);
		node.setDistribution(distribution);

		return expandedNodes;
	}


	public NoisyNodeExpander(int stride) {
		this.stride = stride;
	}

	/**
	 * Two-level map: the outer key combines layer i and the node's index, the inner key is s;
	 * storing again under the same keys replaces the table.
	 */
	public void store(Node expanded, int i, int s, double[][] table) {
		int key = cacheKey(expanded, i);
		Map<Integer, double[][]> layerCache = cache.get(key);
		if (layerCache == null) {
			layerCache = new HashMap<Integer, double[][]>();
			cache.put(key, layerCache);
		}
		layerCache.put(s, table);
	}

	private int cacheKey(Node expanded, int i) {
		return (i * stride) + expanded.getIndex();
	}

	/**
	 * The result is reset to null first, so a miss never leaves an earlier table in it; it returns
	 * true only when a non-null table was stored.
	 */
	public boolean lookup(Node expandedNode, int i, int s, Ref<double[][]> result) {
		result.value = null;
		int key = cacheKey(expandedNode, i);
		Map<Integer, double[][]> layerCache = cache.get(key);
		if (layerCache == null) {
			return false;
		}
		result.value = layerCache.get(s);
		if (result.value != null) {
			return true;
		}
		return false;
	}
}
