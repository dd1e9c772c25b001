/*
 * Copies a sub-block of a row-major double array into a dense array, where axes with a non-null
 * coordinate are fixed and axes with a null coordinate are kept whole. The constructor reduces the
 * selection to a start offset plus one length and one step per run of adjacent free axes, because
 * such a run is contiguous in memory and can be walked as one axis. gather walks up to four runs
 * with unrolled loops and hands deeper selections to DoubleTraversal.
 */
package com.selreto;

final class DoubleStridedView {

    /**
     * Step added to the source index after a full pass over run i, relative to where that pass
     * stopped; entry 0 is the innermost run's plain element stride.
     */
    private IndexList strides = new IndexList(2);
    /**
     * Length of each merged free run, innermost first; it gets one entry per run, as strides does.
     */
    private IndexList shape = new IndexList(2);
    /**
     * Flat index of the first selected element: the sum of each fixed coordinate times that axis's
     * row-major stride.
     */
    private int offset;

    public DoubleStridedView(int[] shape, Integer[] coordinate) {
        int rank = shape.length;
        int rowCount = 1;
        int columnCount = 1;
        // Stays 1 before any axis and after a fixed axis, and becomes 0 after a free one, so a new
        // run opens only where a free axis follows a fixed one or the end.
        int previousSet = 1;
        IndexList strides = new IndexList(2);
        for (int i = rank - 1; i >= 0; i--) {
            if (coordinate[i] == null) {
                if (previousSet != 0) {
                    strides.add(columnCount);
                    rowCount = 1;
                }
                rowCount *= shape[i];
            }
            else {
                offset += columnCount * coordinate[i];
                if (previousSet == 0) {
                    this.shape.add(rowCount);
                }
            }
            columnCount *= shape[i];
            previousSet = coordinate[i] != null ? 1 : 0;
        }
        if (previousSet == 0) {
            this.shape.add(rowCount);
        }

        // Example: shape {2,3,4} with coordinate {null,1,null} gives offset 4, lengths {4,2} and
        // absolute strides {1,12}; the first pass makes {1,9} and the second {1,8}, so four unit
        // steps from 4 reach 8 and adding 8 lands on 16, element (1,1,0).
        if (strides.count > 0) {
            this.strides.add(strides.items[0]);
            int total = 0;
            for (int i = 1; i < this.shape.count; i++) {
                total += (this.shape.items[i-1] - 1) * strides.items[i-1];
                this.strides.add(strides.items[i] - total);
            }
            // Runs from the top down so each subtraction still sees its neighbour's first-pass
            // value; the result is absolute stride i minus length i-1 times absolute stride i-1.
            for (int i = this.strides.count - 1; i > 0; i--) {
                this.strides.items[i] -= this.strides.items[i-1];
            }
        }
    }

    /**
     * Fills a from b with the innermost run varying fastest; a needs room for the product of the
     * run lengths, and with every axis fixed only b[offset] is copied.
     */
    public final void gather(double[] a, double[] b) {
        int rank = this.strides.count;
        if (rank == 0) {
            a[0] = b[this.offset];
        }
        else if (rank == 1) {
            double[] source = b;
            double[] target = a;

            // 1d
            int index = this.offset;
            int colCount = this.shape.items[0];
            int s0 = this.strides.items[0];

            int c0 = 0;
            for (int ic = 0; ic < colCount; ic++, c0++) {
                target[c0] = source[index];
                index += s0;
            }
        }
        else if (rank == 2) {
            double[] source = b;
            double[] target = a;

            // 2d
            int index = this.offset;
            int c = 0;

            int colCount = this.shape.items[0];
            int s0 = this.strides.items[0];

            int rowCount = this.shape.items[1];
            int s1 = this.strides.items[1];

            for (int jr = 0; jr < rowCount; jr++) {
                for (int ic = 0; ic < colCount; ic++, c++) {
                    target[c] = source[index];
                    index += s0;
                }
                index += s1;
            }
        }
        else if (rank == 3) {
            double[] source = b;
            double[] target = a;

            // 3d
            int index = this.offset;
            int c = 0;

            int colCount = this.shape.items[0];
            int s0 = this.strides.items[0];

            int rowCount = this.shape.items[1];
            int s1 = this.strides.items[1];

            int tableCount = this.shape.items[2];
            int s2 = this.strides.items[2];

            for (int jt = 0; jt < tableCount; jt++) {
                for (int jr = 0; jr < rowCount; jr++) {
                    for (int ic = 0; ic < colCount; ic++, c++) {
                        target[c] = source[index];
                        index += s0;
                    }
                    index += s1;
                }
                index += s2;
            }
        }
        else if (rank == 4) {
            double[] source = b;
            double[] target = a;

            // 4d
            int index = this.offset;
            int c = 0;

            int colCount = this.shape.items[0];
            int s0 = this.strides.items[0];

            int rowCount = this.shape.items[1];
            int s1 = this.strides.items[1];

            int tableCount = this.shape.items[2];
            int s2 = this.strides.items[2];

            int panelCount = this.shape.items[3];
            int s3 = this.strides.items[3];

            for (int jp = 0; jp < panelCount; jp++) {
                for (int jt = 0; jt < tableCount; jt++) {
                    for (int jr = 0; jr < rowCount; jr++) {
                        for (int ic = 0; ic < colCount; ic++, c++) {
                            target[c] = source[index];
                            index += s0;
                        }
                        index += s1;
                    }
                    index += s2;
                }
                index += s3;
            }
        }
        else {
            // With more than four runs, traversal recurses from the outermost run down to run 0.
            DoubleTraversal operation = new DoubleTraversal(this.shape.items, this.strides.items, this.offset, b, a);
            operation.traverse(this.shape.count - 1);
        }
    }
}
