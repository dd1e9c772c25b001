/*
 * Snapshot handed to a ParameterLearningProgress listener for one iteration: iteration count,
 * change and log likelihood, and optionally the distributions being monitored. The monitored table
 * is indexed first by node index, then by the position of a distribution key in the node's key
 * order; getMonitoredDistribution turns a node and an order or key into that pair of indices.
 */
package com.selreto.learning.parameters;

import com.selreto.Distribution;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;

public final class ParameterLearningProgressInfo implements Cloneable
{
	private Double delta;

	private Double logLikelihood;

	private int iterationCount;

	/**
	 * Null unless monitoring was set up, in which case every getMonitoredDistribution call throws
	 * IllegalStateException.
	 */
	private Distribution[][] monitoredDistributions;

	ParameterLearningProgressInfo()
	{
	}

	final ParameterLearningProgressInfo copy()
	{
		// Copying is refused once distributions are attached, because clone would share the same
		// arrays with the original.
		if (monitoredDistributions != null)
		{
			throw new UnsupportedOperationException();
		}
		try
		{
			return (ParameterLearningProgressInfo)clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new UnsupportedOperationException();
		}
	}

	/*package*/ final void setMonitoredDistributions(Distribution[][] value)
	{
		monitoredDistributions = value;
	}

	/// <summary>
	/// Gets the monitored distribution for the input <see cref="Node" />.
	/// </summary>
	/// <param name="node">
	///   The node for which to find the monitored distribution.
	/// </param>
	/// <returns>
	///   The monitored <see cref="Distribution" />.
	/// </returns>
	public final Distribution getMonitoredDistribution(Node node)
	{
		return getMonitoredDistribution(node, (Integer)null);
	}

	/// <summary>
	/// Gets the monitored distribution for the input <see cref="Node" /> and optional order.
	/// </summary>
	/// <param name="node">
	///   The node for which to find the monitored distribution.
	/// </param>
	/// <param name="order">
	///   The optional order of the distribution; null means 0.
	/// </param>
	/// <returns>
	///   The monitored <see cref="Distribution" />.
	/// </returns>
	public final Distribution getMonitoredDistribution(Node node, Integer order)
	{
		// A null order is treated as order 0 before the key is built.
		return getMonitoredDistribution(node, new NodeDistributionKey(order != null ? order : 0));
	}

	/// <summary>
	/// Gets the monitored distribution for the input <see cref="Node" /> and distribution key.
	/// </summary>
	/// <param name="node">
	///   The node for which to find the monitored distribution.
	/// </param>
	/// <param name="key">
	///   The key of the node's distribution.
	/// </param>
	/// <returns>
	///   The monitored <see cref="Distribution" />.
	/// </returns>
	public final Distribution getMonitoredDistribution(Node node, NodeDistributionKey key)
	{
		if (monitoredDistributions == null)
		{
			throw new IllegalStateException("Distribution is not being monitored. See " + ParameterLearningProgress.class.getName());
		}
		int levelIndex = 0;
		{
			// find the key index
			boolean found = false;
			// The level index is the key's position in the node's key iteration order; for keys
			// listed as order 0 then order 1, asking for order 1 gives level 1. A key that is not
			// found throws IllegalArgumentException.
			for (NodeDistributionKey k : node.getDistributions().getKeys())
			{
				if (key == null ? k == null : key.equals(k))
				{
					found = true;
					break;
				}
				else
				{
					levelIndex++;
				}
			}
			if (!found)
			{
				throw new IllegalArgumentException("invalid order");
			}
		}
		// The row is chosen by node index and the column by that level position.
		return monitoredDistributions[node.getIndex()][levelIndex];
	}

	/// <summary>
	/// The log likelihood after the current iteration. This value may be null.
	/// </summary>
	public final Double getLogLikelihood()
	{
		return logLikelihood;
	}

	/*package*/ final void setLogLikelihood(Double value)
	{
		logLikelihood = value;
	}

	/// <summary>
	/// The change for the current iteration. This value may be null.
	/// </summary>
	public final Double getDelta()
	{
		return delta;
	}

	/*package*/ final void setDelta(Double value)
	{
		delta = value;
	}

	/// <summary>
	/// The iteration count
	/// </summary>
	public final int getIterationCount()
	{
		return iterationCount;
	}

	/*package*/ final void setIterationCount(int value)
	{
		iterationCount = value;
	}
}
