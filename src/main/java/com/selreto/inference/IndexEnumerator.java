/*
 * Recursively walks a strided index space and calls the consumer with a running sequential index
 * and the matching offset. enumerateDimension is called on the highest dimension and recurses down
 * to dimension 0. The index and offset fields carry over between calls, so one instance serves a
 * single walk.
 */
package com.selreto.inference;

final class IndexEnumerator {

    private int offset = 0;
    private int index = 0;
    private PairCallback<Integer, Integer> consumer;
    private int[] dimensions;
    private int[] strides;

    public IndexEnumerator(final int[] dims, final int[] strs, final int baseOffset, final PairCallback<Integer, Integer> consumer1) {
        dimensions = dims;
        strides = strs;
        offset = baseOffset;
        consumer = consumer1;
    }

    public final void enumerateDimension(final int dimension) {

        final int n = dimensions[dimension];
        final int s = strides[dimension];

        if (dimension > 0) {
            // More than one dimension left.

            if (dimension == 1 && dimensions[0] == 1) {
                // Merge the last two dimensions when the innermost one has a single entry.
                final int p = s + strides[0];
                // With a single entry in dimension 0, its pass is one callback plus strides[0], so
                // both steps fold into p.
                for (int i=0; i<n; i++) {
                    consumer.accept(index, offset);
                    index++;
                    offset += p;
                }
            } else {
                for (int i = 0; i < n; i++) {
                    enumerateDimension(dimension - 1);
                    // The stride is added after the lower dimensions have already moved the
                    // offset, so it is an increment, not a distance.
                    offset += s;
                }
            }

        } else {
            for (int i=0; i<n; i++) {
                consumer.accept(index, offset);
                index++;
                offset += s;
            }
        }
    }
}
