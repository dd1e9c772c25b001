package com.selreto;

final class IndexTraversal {

    private int[] shape;
    private int[] strides;
    private int offset = 0;
    private int position = 0;
    private PairAction<Integer,Integer> consumer;

    public IndexTraversal(int[] shape, int[] strides, int offset, PairAction<Integer,Integer> consumer) {
        this.shape = shape;
        this.strides = strides;
        this.offset = offset;
        this.consumer = consumer;
    }

    /**
     * Traverses the specified axis, and all directly or indirectly sub axes.
     *
     * @param axis The axis to traverse (which may itself be a sub axis) of the source array.
     */
    public final void traverse(int axis) {
        int axisLength = this.shape[axis];
        int stride = this.strides[axis];

        if (axis > 0) {
            if (axis == 1 && this.shape[0] == 1) {
                // optimise special case of 2d traversal
                int colStride = stride + this.strides[0];
                for (int i = 0; i < axisLength; i++) {
                    consumer.accept(this.position++, this.offset);
                    offset += colStride;
                }
            }
            else {
                // traverse child axes first
                for (int i = 0; i < axisLength; i++) {
                    traverse(axis - 1);
                    this.offset += stride;
                }
            }
        }
        else {
            // if we are down to the lowest level, action each item in turn
            for (int i = 0; i < axisLength; i++) {
                this.consumer.accept(this.position++, this.offset);
                this.offset += stride;
            }
        }
    }
}
