/*
 * Lists the flat row-major indices of every configuration of a multi-dimensional table in which
 * some dimensions are pinned to a level and the rest vary. The constructor folds the pinned levels
 * into a base offset and merges each run of adjacent free dimensions into one extent with a step.
 * enumerate then walks those runs with nested loops, or with StridedVisitor beyond four runs,
 * and passes a running count and a flat index to the callback in ascending order.
 */
package com.selreto.learning.parameters;

import com.selreto.inference.IntList;

final class ConfigurationEnumerator
{
	private IntList strides;
	private IntList extents;
	private int offset;

	public ConfigurationEnumerator(int[] sizes, Integer[] levelIndices)
	{
		strides = new IntList(2);
		extents = new IntList(2);
		// get the valid extents
		int extent = 1;
		int stride = 1;
		boolean rupture = true;
		IntList rows0 = new IntList(2);
		// Walking from the last dimension, stride is the product of the sizes after dim. For sizes
		// {2,3,4} with levels {null,1,null}, dim 2 starts a run with step 1 and extent 4, dim 1
		// adds 4*1 to offset and closes that run, and dim 0 starts a run with step 12 and extent
		// 2.
		for (int dim = sizes.length - 1; dim >= 0; --dim)
		{
			if (levelIndices[dim] == null)
			{
				if (rupture)
				{
					rupture = false;
					rows0.add(stride);
					extent = 1;
				}
				extent *= sizes[dim];
			}
			else
			{
				offset += stride * levelIndices[dim];
				if (!rupture)
				{
					rupture = true;
					extents.add(extent);
				}
			}
			stride *= sizes[dim];
		}
		if (!rupture)
		{
			extents.add(extent);
		}
		// compute the strides, stored as differences so offsets can be accumulated
		if (rows0.size > 0)
		{
			// Each stride is what gets added after its inner loops finish. In the example, steps
			// {1,12} and extents {4,2} give strides {1, 12-4*1 = 8}, so the visit covers 4..7 and
			// then 16..19.
			strides.add(rows0.items[0]);
			int i = 1;
			int scl = 0;
			while (i < extents.size)
			{
				scl += (extents.items[i - 1] - 1) * rows0.items[i - 1];
				strides.add(rows0.items[i] - scl);
				++i;
			}
			i = strides.size - 1;
			while (i > 0)
			{
				strides.items[i] -= strides.items[i - 1];
				--i;
			}
		}
	}

	public final void enumerate(ConfigurationCallback<Integer, Integer> consumer)
	{
		int count = strides.size;
		if (count == 0)
		{
			// no free dimensions: a single offset
			consumer.accept(0, offset);
			return;
		}
		if (count == 1)
		{
			// this is a second easy case
			int index = offset;
			int counter = 0;
			for (int i = 0, lim = extents.items[0], stride = strides.items[0]; i < lim; ++i, index += stride)
			{
				// 0, index, 1, index + stride, ...etc
				consumer.accept(counter++, index);
			}
			return;
		}
		if (count == 2)
		{
			// two dimensions; the offset accumulates across both loops
			int offset0 = offset;
			int counter = 0;
			for (int o1 = 0, ex1 = extents.items[0], st1 = strides.items[0], lim1 = extents.items[1], st2 = strides.items[1]; o1 < lim1; ++o1, offset0 += st2)
			{
				for (int o0 = 0, lim = ex1, stride = st1; o0 < lim; ++o0, offset0 += stride)
				{
					consumer.accept(counter++, offset0);
				}
			}
			return;
		}

		if (count == 3)
		{
			// three strides -- three subdivisions
			int offset0 = offset, counter = 0;
			for (int o2 = 0, ex2 = extents.items[0], st2 = strides.items[0], lim2 = extents.items[1], st1 = strides.items[1], lim3 = extents.items[2], st3 = strides.items[2]; o2 < lim3; ++o2, offset0 += st3)
			{
				for (int o1 = 0, lim1 = lim2; o1 < lim1; ++o1, offset0 += st1)
				{
					for (int o0 = 0, lim0 = ex2; o0 < lim0; ++o0, offset0 += st2)
					{
						consumer.accept(counter++, offset0);
					}
				}
			}
			return;
		}

		// we accept four subdivisions
		if (count == 4)
		{
			int offset0 = offset, counter = 0;
			for (int o3 = 0, ex3 = extents.items[0], st3 = strides.items[0], lim3 = extents.items[1], st2 = strides.items[1], lim2 = extents.items[2], st1 = strides.items[2], lim4 = extents.items[3], st4 = strides.items[3]; o3 < lim4; ++o3, offset0 += st4)
			{
				for (int o2 = 0, ly2 = lim2; o2 < ly2; ++o2, offset0 += st1)
				{
					for (int o1 = 0, ly1 = lim3; o1 < ly1; ++o1, offset0 += st2)
					{
						for (int o0 = 0, lim0 = ex3; o0 < lim0; ++o0, offset0 += st3)
						{
							consumer.accept(counter++, offset0);
						}
					}
				}
			}
			return;
		}
		// five or more dimensions: visit recursively
		final StridedVisitor iterator = new StridedVisitor(extents.items, strides.items, offset, consumer);
		iterator.visitDimension(extents.size - 1);
	}
}
