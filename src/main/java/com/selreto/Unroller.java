/*
 * Unrolls a temporal network into a static one with a fixed number of time slices. Non-temporal
 * nodes are copied once, and each temporal node is copied once per slice and shifted right by one
 * slice width per step. Links are rebuilt according to the temporal types of their ends, and then
 * each copy receives its distribution with variable references moved to the matching slice. Three
 * maps are shared between the steps: copy to source node, source node to its first copy's index,
 * and copy to slice. Nodes must be copied before links and distributions, because both later steps
 * find copies through those indices.
 */
package com.selreto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility to assist in unrolling temporal networks.
 */
public final class Unroller {

	private Unroller() {};

	/**
	 * Throws for a null network or options, and for a slice count below 1. The unrolled network is
	 * validated with null distributions allowed, then returned together with the lookup maps.
	 */
	public static UnrollOutput unroll(Network network, int slices, UnrollOptions options) {

		if (network == null) {
			throw new NullPointerException("network");
		}

		if (slices <= 0) {
			throw new IllegalArgumentException("sliceCount: Value must be greater than or equal to 1");
		}

		if (options == null) {
			throw new NullPointerException("options");
		}

		// Maps each source node to the index of its copy, or of its slice-0 copy for temporal
		// nodes; later steps reach slice i at that index plus i.
		Map<Node, Integer> originalToIndex = new HashMap<Node, Integer>();
		Map<Node, Node> nodeMap = new HashMap<Node, Node>();
		Map<Node, Integer> nodeToSlice = new HashMap<Node, Integer>();

		Network unrolled = new Network(network.getName());

		unrolled.setDescription(network.getDescription());
		// the node copies keep their group names, so the groups must exist first
		for (NodeGroup nodeGroup : network.getNodeGroups()) {
			unrolled.getNodeGroups().add(nodeGroup.copy());
		}

		// non temporal nodes are copied directly, temporal nodes are collected and unrolled afterwards.

		List<Node> temporalNodes = new ArrayList<Node>();

		// minX and maxX span the x extents of all temporal nodes. A width override replaces each
		// node's own width in this span.
		double minX = 0;
		double maxX = 0;
		boolean first = true;

		for (int i = 0; i < network.getNodes().size(); i++) {
			Node node = network.getNodes().get(i);
			if (node.getTemporalType() == TemporalType.TEMPORAL) {
				temporalNodes.add(node);

				Double nodeWidth = options.getNodeWidthOverride();
				if (nodeWidth == null) {
					nodeWidth = node.getBounds().getWidth();
				}

				if (first) {
					minX = node.getBounds().getX();
					maxX = node.getBounds().getX() + nodeWidth;
					first = false;
				} else {
					maxX = Math.max(maxX, node.getBounds().getX() + nodeWidth);
					minX = Math.min(minX, node.getBounds().getX());
				}

			} else {
				// make a copy of the node in the new network.

				Node newNode = node.copy();
				unrolled.getNodes().add(newNode);
				originalToIndex.put(node, newNode.getIndex());
				nodeMap.put(newNode, node);
			}
		}

		// Example: nodes at x=10 (width 50) and x=100 (width 40) give a slice width of 130. With a
		// gap of 20, slice 2 is shifted by 300.
		double sliceWidth = maxX - minX;
		double xOffset = sliceWidth + options.getSliceGap();

		for (Node node : temporalNodes) {

			for (int i = 0; i < slices; i++) {

				// Sync holds when the node has one variable whose name equals the node's, and the
				// network-wide sync flag is set. In that case the variable names are not given the
				// slice suffix here.
				boolean sync = node.getVariables().size() == 1
						&& (node.getName() == null
								? node.getVariables().get(0).getName() == null
								: node.getName().equals(node.getVariables().get(0).getName()))
						&& Network.getSyncNodeVariableName();

				Node newNode = node.copy();

				newNode.setTemporalType(TemporalType.CONTEMPORAL);

				// For example, a node "Rain" becomes "Rain (t=0)", "Rain (t=1)", and so on.
				newNode.setName(newNode.getName() + " (t=" + i + ")");

				newNode.setBounds(new Bounds(newNode.getBounds().getX() + (xOffset * i), newNode.getBounds().getY(),
						newNode.getBounds().getWidth(), newNode.getBounds().getHeight()));

				if (!sync) {
					for (int j = 0; j < newNode.getVariables().size(); j++) {
						newNode.getVariables().get(j).setName(newNode.getVariables().get(j).getName() + " (t=" + i + ")");
					}
				}

				// The slices of one node are added back to back, which is what makes the first
				// index plus i arithmetic valid.
				unrolled.getNodes().add(newNode);

				if (i == 0) {
					originalToIndex.put(node, newNode.getIndex());
				}

				nodeMap.put(newNode, node);
				nodeToSlice.put(newNode, i);
			}
		}

		for (Link link : network.getLinks()) {
			Node fromUnmapped = link.getFrom();
			Node toUnmapped = link.getTo();

			int fromIndex = originalToIndex.get(fromUnmapped).intValue();
			int toIndex = originalToIndex.get(toUnmapped).intValue();

			// A temporal node linked to a terminal node contributes only its last slice, index
			// first + slices - 1.
			if (fromUnmapped.getTemporalType() == TemporalType.TEMPORAL
					&& toUnmapped.getTemporalType() == TemporalType.TERMINAL) {

				Node from = unrolled.getNodes().get(fromIndex + slices - 1);
				Node to = unrolled.getNodes().get(toIndex);

				unrolled.getLinks().add(new Link(from, to));

			} else if (fromUnmapped.getTemporalType() == TemporalType.CONTEMPORAL
					&& toUnmapped.getTemporalType() == TemporalType.TEMPORAL) {

				Node from = unrolled.getNodes().get(fromIndex);

				// A contemporal parent feeds every slice of its temporal child.
				for (int i = 0; i < slices; i++) {
					Node to = unrolled.getNodes().get(toIndex + i);

					unrolled.getLinks().add(new Link(from, to));
				}

			} else if (fromUnmapped.getTemporalType() == TemporalType.TEMPORAL
					&& toUnmapped.getTemporalType() == TemporalType.TEMPORAL) {

				// Each slice i links to slice i + order, and pairs past the last slice are
				// dropped. For example, with 3 slices and order 1 the links are 0→1 and 1→2.
				int order = link.getTemporalOrder();

				for (int i = 0; i < slices; i++) {
					int j = i + order;
					if (j < slices) {
						Node from = unrolled.getNodes().get(fromIndex + i);
						Node to = unrolled.getNodes().get(toIndex + j);
						unrolled.getLinks().add(new Link(from, to));
					}
				}

			} else {
				// All other combinations link the single copies directly.
				Node from = unrolled.getNodes().get(fromIndex);
				Node to = unrolled.getNodes().get(toIndex);

				unrolled.getLinks().add(new Link(from, to));
			}
		}

		for (Node newNode : unrolled.getNodes()) {

			Distribution distribution = newNode.newDistribution();

			Node oldNode = nodeMap.get(newNode);
			// The offset is the slice number of a temporal copy and 0 for a node copied once.
			// Terminal nodes instead use the last slice when choosing their distribution.
			int timeOffset = newNode.getIndex() - originalToIndex.get(oldNode).intValue();

			if (oldNode.getTemporalType() == TemporalType.TERMINAL) {
				timeOffset = slices - 1;
			}

			Distribution sourceDistribution = oldNode.getDistributions().findForTime(timeOffset);

			// If no distribution exists for this time, the node keeps none, which the validation
			// options below permit.
			if (sourceDistribution != null) {

				copyDistribution(originalToIndex, unrolled, distribution, timeOffset, sourceDistribution);

				newNode.setDistribution(distribution);
			}
		}

		ValidationOptions validationOptions = new ValidationOptions();
		validationOptions.setAllowNullDistributions(true);

		unrolled.validate(validationOptions);

		return new UnrollOutput(network, unrolled, originalToIndex, nodeMap, nodeToSlice, slices);
	}

	/**
	 * Copies the values of one source distribution into a destination that spans the copied
	 * variables for one slice. Source rows are walked in order while the iterator locates the
	 * matching destination row.
	 */
	private static void copyDistribution(final Map<Node, Integer> originalToIndex, Network unrolled,
			Distribution to, int offset, Distribution from) {

		CLGaussian clgaussSource = from instanceof CLGaussian ? (CLGaussian) from : null;
		if (clgaussSource != null) {
			CLGaussian clgaussDestination = to instanceof CLGaussian ? (CLGaussian) to : null;
			
			if (clgaussDestination == null) {				
				throw new IllegalStateException("Source distribution is Gaussian but destination is not");
			}
			
			// map the head variables
			
			Variable[] mappedHeadVariables = mapVariables(clgaussSource.getSortedContinuousHead(), originalToIndex,
					unrolled, offset);
			
			VariableMap varmapHead = new VariableMap(clgaussDestination.getSortedContinuousHead(),
					Arrays.asList(mappedHeadVariables), null);
			
			// map the Tail variables
			
			Variable[] mappedTailsVariables = mapVariables(clgaussSource.getSortedContinuousTail(), originalToIndex,
					unrolled, offset);
			
			VariableMap varmapTail = new VariableMap(clgaussDestination.getSortedContinuousTail(), Arrays.asList(mappedTailsVariables), null);				
			
			// map all the parameters
			
			Variable[] mappedVariables = mapVariables(clgaussSource.getTable().getSortedVariables(), originalToIndex,
					unrolled, offset);

			TableIterator toIterator = new TableIterator(to.getTable(),
					Arrays.asList(mappedVariables), null);

			Table fromTable = from.getTable();
			
			int rows = from.getTable().size();
			
			int headContinuous = mappedHeadVariables.length;
			int tailContinuous = mappedTailsVariables.length;
			
			for (int i = 0; i < rows; ++i) {

				toIterator.setValue(fromTable.get(i));

				int rowIndexTo = toIterator.getTableRow();
				
				for (int j = 0; j < headContinuous; ++j) {
					
					clgaussDestination.setMean(rowIndexTo, varmapHead.get(j), clgaussSource.getMean(i, j));
				
					int toIndex = varmapHead.get(j);
					
					// Covariance is copied only for row >= j, which is the upper triangle
					// including the diagonal.
					for (int row=j; row<headContinuous; ++row) {
						int rowIndex  = varmapHead.get(row);
						double value = clgaussSource.getCovariance(i, j, row);
						clgaussDestination.setCovariance(rowIndexTo, toIndex, rowIndex, value);
					}					
					for (int k=0; k<tailContinuous; ++k) {
						clgaussDestination.setWeight(rowIndexTo, toIndex, varmapTail.get(k), clgaussSource.getWeight(i, j, k));
					}							
				}
				
				toIterator.increment();
			}
		} else {

			VariableContextCollection sourceVariables = from.getSortedVariables();

			Variable[] mappedVariables = mapVariables(sourceVariables, originalToIndex,
					unrolled, offset);

			Table fromTable = from.getTable();
			TableIterator toIterator = new TableIterator(to.getTable(),
					Arrays.asList(mappedVariables), null);

			int rows = from.getTable().size();

			for (int i = 0; i < rows; ++i) {

				// Each source value is written at the iterator's current position, and then the
				// iterator advances to the next row.
				toIterator.setValue(fromTable.get(i));
				toIterator.increment();
			}
		}
	}

	/**
	 * Resolves each source variable context to the variable at the same position in the copied
	 * node. The time is applied relative to the slice offset.
	 */
	private static Variable[] mapVariables(VariableContextCollection sourceVariables,
			Map<Node, Integer> originalToIndex, Network unrolled, int offset) {

		Variable[] mappedVariables = new Variable[sourceVariables.size()];

		for (int k = 0; k < mappedVariables.length; ++k) {

			VariableContext varContext = sourceVariables.get(k);

			Variable oldVar = varContext.getVariable();

			Integer timeIndex = varContext.getTime();
			// With no time, the variable belongs to a node copied once, so it uses offset 0. For
			// example, offset 2 with time -1 selects the slice-1 copy.
			int timeOffset = timeIndex == null ? 0 : offset + timeIndex.intValue();

			Node oldNode = oldVar.getNode();
			Node newNode = unrolled.getNodes().get(originalToIndex.get(oldNode).intValue() + timeOffset);

			// A variable is matched by its position in its node's list, so a node copy must keep
			// its variables in the same order.
			int newVarIndex = oldNode.getVariables().indexOf(oldVar);

			mappedVariables[k] = newNode.getVariables().get(newVarIndex);
		}

		return mappedVariables;
	}
}
