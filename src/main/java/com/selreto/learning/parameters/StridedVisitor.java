/*
 * Visits strided offsets recursively for any number of runs, changing offset and position as it
 * goes, so each instance serves a single traversal.
 */
package com.selreto.learning.parameters;

final class StridedVisitor
{
	private int[] sizes;
	private int[] strides;
	private int offset = 0;
	private int position = 0;
	private ConfigurationCallback<Integer, Integer> consumer;

	public StridedVisitor(int[] sizes, int[] strides, int offset, ConfigurationCallback<Integer, Integer> consumer)
	{
		this.sizes = sizes;
		this.strides = strides;
		this.offset = offset;
		this.consumer = consumer;
	}

	public final void visitDimension(int dim)
	{
		int cardinality = sizes[dim];
		int stride = strides[dim];
		if (dim > 0)
		{
			// When the innermost run has size one, each outer step reduces to one callback plus
			// both strides.
			if (dim == 1 && sizes[0] == 1)
			{
				int jump = strides[1] + strides[0];
				for (int index = 0; index < cardinality; ++index)
				{
					consumer.accept(position++, offset);
					offset += jump;
				}
			}
			else
			{
				for (int i = 0; i < cardinality; ++i)
				{
					visitDimension(dim - 1);
					offset += stride;
				}
			}
		}
		else
		{
			// inline the last dimension...
			for (int i = 0; i < cardinality; ++i)
			{
				consumer.accept(position++, offset);
				offset += stride;
			}
		}
	}
}
