/*
 * Immutable weighted edge between two distinct non-negative indices, created and sorted by the
 * spanning tree routine in TimedVariable.
 */
package com.selreto.learning.structure;

final class WeightedEdge
{
	private double weight;

	public final double getWeight()
	{
		return weight;
	}

	private int u;

	public final int getU()
	{
		return u;
	}

	private int v;

	public final int getV()
	{
		return v;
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

		this.u = u;
		this.v = v;
		this.weight = weight;
	}
}
