/*
 * Immutable weighted edge between two distinct non-negative indices, created and sorted by the
 * spanning tree routine in TimedVariable.
 */
package com.selreto.learning.structure;

final class WeightedEdge
{
	private double _Weight;

	public final double getWeight()
	{
		return _Weight;
	}

	private int _U;

	public final int getU()
	{
		return _U;
	}

	private int _V;

	public final int getV()
	{
		return _V;
	}

	public WeightedEdge(int u, int v, double weight)
	{
		if (u < 0)
		{
			throw new IllegalArgumentException("u");
		}

		if (v < 0)
		{
			throw new IllegalArgumentException("v");
		}

		// Self-loops are rejected, so u and v always differ. Their order is kept exactly as
		// passed.
		if (u == v)
		{
			throw new IllegalArgumentException("u cannot equal v");
		}

		_U = u;
		_V = v;
		_Weight = weight;
	}
}
