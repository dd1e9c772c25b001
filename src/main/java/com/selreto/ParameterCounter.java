/*
 * Counts free parameters for a node distribution, or sums them over a whole network. For each node
 * and distribution key, it asks the node to build the distribution's variable contexts through
 * callbacks, and those callbacks fill a shared ContextGroups. With only a head list, it counts
 * discrete parameters. With tail and time lists, it adds the continuous terms on top, repeated for
 * every discrete configuration.
 */
package com.selreto;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** 
 * Counter of free parameters of a network.
 */
public final class ParameterCounter
{
	private ParameterCounter()
	{
	}

	/** 
	 * Returns the number of free parameters in the network. This number can be used to provide a measure of complexity of a model.
	 * @param network The network to count parameters of.
	 * @return The number of free parameters.
	 */
	public static double getParameterCount(Network network)
	{
		// Null options behave like the defaults.
		return ParameterCounter.getParameterCount(network, (ParameterCountOptions)null);
	}

	/** 
	 * Return the number of free parameters in the network. This number can be used to provide a measure of complexity of a model.
	 * @param network The network to count parameters of.
	 * @param options Counting options.
	 * @return The number of free parameters.
	 */
	public static double getParameterCount(Network network, ParameterCountOptions options)
	{
		if (network == null)
		{
			throw new NullPointerException("network");
		}
		double parameterCount = 0;
		boolean excludeNullDistributions = false;
		if (options != null)
		{
			excludeNullDistributions = options.getExcludeNullDistributions();
		}
		for (Iterator iter = network.getNodes().iterator(); iter.hasNext();)
		{
			Node node = (Node) iter.next();
			// Function nodes are skipped here, whereas the per-node overload throws for them.
			if (!NetworkUtils.isFunctionNode(node, false))
			{
				for (Iterator iter2 = node.getDistributions().entrySet().iterator(); iter2.hasNext();)
				{
					Map.Entry<NodeDistributionKey, Distribution> kvp = (Map.Entry<NodeDistributionKey, Distribution>) iter2.next();
					Distribution distribution = kvp.getValue();
					NodeDistributionKey key = kvp.getKey();
					// The count is worked out from the node and key, not from the distribution
					// object, so a null distribution still adds parameters unless excluded.
					if (distribution == null && excludeNullDistributions)
					{
						continue;
					}
					parameterCount += ParameterCounter.getParameterCount(node, key);
				}
			}
		}
		return parameterCount;
	}

	/** 
	 * Return the number of free parameters for a node. This number can be used to provide a measure of complexity of a model.
	 * @param node The node to count parameters of.
	 * @param order The order used to build the distribution key.
	 * @return The number of free parameters.
	 */
	public static double getParameterCount(Node node, int order)
	{
		return ParameterCounter.getParameterCount(node, new NodeDistributionKey(order, null));
	}

	/** 
	 * Return the number of free parameters for a node. This number can be used to provide a measure of complexity of a model.
	 * @param node The node to count parameters of.
	 * @param key The node key. Use this parameter to select a particular distribution for a temporal node.
	 * @return The number of free parameters.
	 */
	public static double getParameterCount(Node node, NodeDistributionKey key)
	{
		if (node == null)
		{
			throw new NullPointerException("node");
		}
		if (NetworkUtils.isFunctionNode(node, false))
		{
			throw new IllegalArgumentException("Parameter count cannot be computed for function nodes.");
		}
		// Filled by whichever callback createDistribution invokes; the lists read afterwards come
		// from it.
		ContextGroups contextGroups = new ContextGroups();
		node.createDistribution(key, NodeDistributionKind.PROBABILITY, null,
		new CharPredicate()
		{
			private ContextGroups groups;
			{
				this.groups = contextGroups;
			}
			public Object execute(Object headList_obj)
			{
				List<VariableContext> headList = (List<VariableContext>) headList_obj;
				// This callback records only the head list, leaving tailList and timeList null,
				// which selects the discrete-only count below.
				groups.headList = headList;
				return null;
			}
		}, new CharPredicate()
		{
			private ContextGroups groups;
			{
				this.groups = contextGroups;
			}
			public Object execute(Object contexts_obj)
			{
				List<VariableContext> contexts = (List<VariableContext>) contexts_obj;

				// This callback sorts contexts three ways: discrete variables go to headList,
				// continuous ones flagged isHead go to tailList, and the remaining continuous ones
				// go to timeList.
				groups.headList = new ArrayList<VariableContext>();
				groups.tailList = new ArrayList<VariableContext>();
				groups.timeList = new ArrayList<VariableContext>();
				for (Iterator iter = contexts.iterator(); iter.hasNext();)
				{
					VariableContext variableContext = (VariableContext) iter.next();
					if (variableContext.getVariable().getValueType() == VariableValueType.DISCRETE)
					{
						groups.headList.add(variableContext);
					}
					else if (variableContext.isHead())
					{
						groups.tailList.add(variableContext);
					}
					else
					{
						groups.timeList.add(variableContext);
					}
				}
				return null;
			}
		});
		List<VariableContext> headList = contextGroups.headList;
		List<VariableContext> tailList = contextGroups.tailList;
		List<VariableContext> timeList = contextGroups.timeList;
		// Both lists null means the second callback never ran.
		if (tailList == null && timeList == null)
		{
			return ParameterCounter.countDiscreteParameters(node, headList);
		}
		else
		{
			return ParameterCounter.countMixedParameters(node, headList, tailList, timeList);
		}
	}

	private static double countMixedParameters(Node node, List<VariableContext> headList, List<VariableContext> tailList, List<VariableContext> timeList)
	{
		if (node.getDistributionOptions().getNoisyType() != NoisyType.NONE)
		{
			throw new UnsupportedOperationException("Not supported for noisy nodes with continuous variables.");
		}
		int tailCount = tailList.size();
		int timeCount = timeList.size();
		int interceptVariableCount = 0;
		// Intercepts are dropped only when zero intercepts are requested and there are time
		// contexts.
		if (!node.getDistributionOptions().getHasZeroIntercepts() || timeCount <= 0)
		{
			interceptVariableCount = tailCount;
		}
		int directTailTimeLinks = tailCount * timeCount;
		// One term per variable plus one per unordered pair: with 2 tail variables, this is 2 + (4
		// - 2) / 2 = 3.
		int directTailTailLinks = tailCount + (tailCount * tailCount - tailCount) / 2;
		double parameters = ParameterCounter.countDiscreteParameters(node, headList);
		double y = 1.0;
		// y is the number of discrete configurations; with one 3-state discrete variable, each
		// continuous term is counted 3 times.
		for (Iterator iter = headList.iterator(); iter.hasNext();)
		{
			VariableContext variableContext = (VariableContext) iter.next();
			y *= variableContext.getVariable().getStates().size();
		}
		// each count is repeated for every discrete configuration
		parameters += interceptVariableCount * y;
		parameters += directTailTailLinks * y;
		parameters += directTailTimeLinks * y;
		return parameters;
	}

	private static double countDiscreteParameters(Node node, List<VariableContext> headList)
	{
		double configurations = 1.0;
		double headStates = 1.0;
		for (Iterator iter = headList.iterator(); iter.hasNext();)
		{
			VariableContext variableContext = (VariableContext) iter.next();
			// configurations multiplies the state counts of all contexts, and headStates only those
			// marked HEAD.
			configurations *= variableContext.getVariable().getStates().size();
			if (variableContext.getHeadTail() == HeadTail.HEAD)
			{
				headStates *= variableContext.getVariable().getStates().size();
			}
		}
		if (node.getDistributionOptions().getNoisyType() == NoisyType.NONE)
		{
			// One free parameter fewer than the HEAD states for each remaining configuration: a
			// 3-state head with a 2-state other variable gives 6 - 6/3 = 4.
			return configurations - configurations / headStates;
		}
		else
		{
			// Noisy nodes with no non-head contexts count configurations - 1; otherwise
			// (configurations/headStates - 1) * (headStates - 1), so 3 and 2 states give
			// (2 - 1) * (3 - 1) = 2.
			if (headStates == configurations)
			{
				return configurations - 1;
			}
			return (configurations / headStates - 1) * (headStates - 1);
		}
	}
}
