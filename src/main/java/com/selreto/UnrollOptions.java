/*
 * Layout settings for unrolling a dynamic network: the horizontal gap between time-slice bounding
 * boxes, and an optional node width used when sizing those boxes.
 */
package com.selreto;

/**
 * Specifies different unrolling options.
 */
public final class UnrollOptions {

    /**
     * Defaults to 50 pixels.
     */
    private double sliceGap = 50;
    /**
     * null means no override is set.
     */
    private Double nodeWidthOverride;

    /**
     * The horizontal gap between time slice bounding boxes (pixels).
     *
     * @return sliceGap The horizontal gap between time slice bounding boxes (pixels).
     */
    public final double getSliceGap() {
        return sliceGap;
    }

    /**
     * The horizontal gap between time slice bounding boxes (pixels).
     *
     * @param sliceGap The horizontal gap between time slice bounding boxes (pixels).
     */
    public final void setSliceGap(double sliceGap) {
        // Setting the current value again returns early without assigning.
        if (this.sliceGap == sliceGap) {
            return;
        }
        this.sliceGap = sliceGap;
    }

    /**
     * The width of nodes for the purpose of calculating the time slice bounding boxes (pixels).
     *
     * @return nodeWidthOverride The width of nodes for the purpose of calculating the time slice bounding boxes (pixels).
     */
    public final Double getNodeWidthOverride() {
        return nodeWidthOverride;
    }

    /**
     * The width of nodes for the purpose of calculating the time slice bounding boxes (pixels).
     *
     * @param nodeWidthOverride The width of nodes for the purpose of calculating the time slice bounding boxes (pixels).
     */
    public final void setNodeWidthOverride(Double nodeWidthOverride) {
        // Compares values in a way that handles null, so setting null over null, or an equal value
        // over itself, does nothing.
        if (this.nodeWidthOverride == null) {
            if (nodeWidthOverride == null) {
                return;
            }
        } else if (this.nodeWidthOverride.equals(nodeWidthOverride)) {
            return;
        }
        this.nodeWidthOverride = nodeWidthOverride;
    }

}
