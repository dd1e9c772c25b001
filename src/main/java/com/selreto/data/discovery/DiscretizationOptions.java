/*
 * Per-column discretization settings: whether the outer interval ends are widened to infinity,
 * which is on by default, and a suggested bin count that defaults to 4.
 */
package com.selreto.data.discovery;

public class DiscretizationOptions {

    private boolean infiniteExtremes = true;

    public boolean getInfiniteExtremes() {
        return infiniteExtremes;
    }

    public void setInfiniteExtremes(final boolean value) {
        if (this.infiniteExtremes == value) {
            return;
        }
        this.infiniteExtremes = value;
    }

    private int suggestedBinCount = 4;

    public int getSuggestedBinCount() {
        return suggestedBinCount;
    }

    /**
     * No range check is made; Clustering uses this value as the number of mixture states and as a
     * divisor in its weight threshold.
     */
    public void setSuggestedBinCount(final int value) {
        if (this.suggestedBinCount == value) {
            return;
        }
        this.suggestedBinCount = value;
    }

    @Override
    public String toString() {
        return "";
    }

}
