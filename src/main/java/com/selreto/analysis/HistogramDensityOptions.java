package com.selreto.analysis;

/**
 * Provides options for {@link HistogramDensity#learn(Iterable, HistogramDensityOptions)}.
 */
public final class HistogramDensityOptions {
    /**
     * Gets or sets a value indicating the suggested number of bins for a histogram. The default is 512.
     */
    private int suggestedBinCount = 512;

    public final int getSuggestedBinCount() {
      return suggestedBinCount;
    }

    public final void setSuggestedBinCount(int value) {
      suggestedBinCount = value;
    }
}
