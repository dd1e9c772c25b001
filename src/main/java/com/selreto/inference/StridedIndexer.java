/*
 * Lists, in order, the flat offsets of every cell of a row-major table whose fixed dimensions are
 * pinned to given indices. The constructor folds each run of adjacent free dimensions into one
 * loop level with a length and a step increment, and sums the fixed indices into a base offset.
 * enumerate then feeds the consumer a running index and each offset, using unrolled loops for up
 * to four levels and IndexEnumerator beyond that.
 */
package com.selreto.inference;

final class StridedIndexer {

    /**
     * One entry per loop level, innermost first: the amount added to the offset after that level's
     * loop finishes.
     */
    private IntList strides = new IntList(2);
    /**
     * One entry per loop level, innermost first: the product of the sizes in one run of adjacent
     * free dimensions.
     */
    private IntList dimensions = new IntList(2);
    /**
     * Sum of stride times index over the fixed dimensions, which is the offset of the first cell
     * listed.
     */
    private int baseOffset;

    /**
     * Builds the run lengths and strides used to enumerate the offsets of a table
     * in which some dimensions are fixed to an index.
     *
     * @param dims the sizes of all dimensions of the table.
     * @param indices the fixed index of each dimension, or null where the dimension is free.
     */
    public StridedIndexer(final int[] dims, final Integer[] indices) {

        final int n = dims.length;
        int stride = 1;
        int dimensionValue = 1;
        // True when the inner neighbor just visited was fixed; starting as true lets an innermost
        // free dimension open a run.
        boolean lastLetterLower = true;

        final IntList lowerStrides = new IntList(2);

        for (int i=n-1; i>=0; i--) {
            if (indices[i] != null) {
                baseOffset += stride * indices[i];
                // A fixed dimension closes any open run of free dimensions.
                if (!lastLetterLower) {
                    dimensions.add(dimensionValue);
                }
            } else {
                // The first free dimension of a run sets the run's step to its own stride.
                if (lastLetterLower) {
                    lowerStrides.add(stride);
                    dimensionValue = 1;
                }
                dimensionValue *= dims[i];
            }
            stride *= dims[i];
            lastLetterLower = indices[i] != null;
        }
        // Closes a run that reaches the outermost dimension.
        if (!lastLetterLower) {
            dimensions.add(dimensionValue);
        }
        // With every dimension fixed no strides are built, and enumerate reports baseOffset alone.
        if (lowerStrides.size > 0) {
            strides.add(lowerStrides.items[0]);
            int uncapturedRows = 0;

            for (int i=1; i<dimensions.size; i++) {
                // uncapturedRows sums the first-to-last-cell span of the inner runs. For example,
                // dims [2,3,4] with indices [null,1,null] give baseOffset 4, dimensions [4,2] and
                // lowerStrides [1,12], so uncapturedRows is 3 and value is 9.
                uncapturedRows += (dimensions.items[i - 1] - 1) * lowerStrides.items[i - 1];
                final int value = lowerStrides.items[i] - uncapturedRows;
                strides.add(value);
            }

            // Going downward lets each subtraction use the lower value before it changes, which
            // also removes the extra inner step taken after each last cell. In the example 9
            // becomes 8, giving offsets 4..7 and then 16..19.
            for (int i=strides.size-1; i>0; i--) {
                strides.items[i] -= strides.items[i - 1];
            }
        }
    }

    public final void enumerate(final PairCallback<Integer, Integer> consumer) {

        final int n = strides.size;

        // A single cell when every dimension is fixed.
        if (n == 0) {
            consumer.accept(0, baseOffset);
            return;
        }

        if (n == 1) {

            int index = 0;
            int offset = baseOffset;

            final int d0 = dimensions.items[0];

            final int s0 = strides.items[0];

            for (int i0=0; i0<d0; i0++) {
                consumer.accept(index, offset);
                index++;
                offset += s0;
            }
            return;
        }

        if (n == 2) {
            int index = 0;
            int offset = baseOffset;

            final int d0 = dimensions.items[0];
            final int d1 = dimensions.items[1];

            final int s0 = strides.items[0];
            final int s1 = strides.items[1];

            for (int i1=0; i1<d1; i1++) {
                for (int i0=0; i0<d0; i0++) {
                    consumer.accept(index, offset);
                    index++;
                    offset += s0;
                }
                offset += s1;
            }
        } else if (n == 3) {
            int index = 0;
            int offset = baseOffset;

            final int d0 = dimensions.items[0];
            final int d1 = dimensions.items[1];
            final int d2 = dimensions.items[2];

            final int s0 = strides.items[0];
            final int s1 = strides.items[1];
            final int s2 = strides.items[2];

            for (int i2=0; i2<d2; i2++) {
                for (int i1=0; i1<d1; i1++) {
                    for (int i0=0; i0<d0; i0++) {
                        consumer.accept(index, offset);
                        index++;
                        offset += s0;
                    }
                    offset += s1;
                }
                offset += s2;
            }
        } else if (n == 4) {
            int index = 0;
            int offset = baseOffset;

            final int d0 = dimensions.items[0];
            final int d1 = dimensions.items[1];
            final int d2 = dimensions.items[2];
            final int d3 = dimensions.items[3];

            final int s0 = strides.items[0];
            final int s1 = strides.items[1];
            final int s2 = strides.items[2];
            final int s3 = strides.items[3];

            for (int i3=0; i3<d3; i3++) {
                for (int i2=0; i2<d2; i2++) {
                    for (int i1=0; i1<d1; i1++) {
                        for (int i0=0; i0<d0; i0++) {
                            consumer.accept(index, offset);
                            index++;
                            offset += s0;
                        }
                        offset += s1;
                    }
                    offset += s2;
                }
                offset += s3;
            }
        } else {
            // Five or more levels fall back to the recursive enumerator, which applies the same
            // lengths and increments.
            final IndexEnumerator enumerator = new IndexEnumerator(dimensions.items, strides.items, baseOffset, consumer);

            int maxDim = dimensions.size-1;     // Always work from the highest dimension down.
            enumerator.enumerateDimension(maxDim);
        }
    }
}
