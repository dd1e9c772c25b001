package com.selreto.analysis;

public final class AutoInsightSamplingOptions
{
    /**
     * The seed used when sampling.
     */
    static int seed = 0;
    static int defaultSampleCount = 10000;

    private Integer sampleCount;

    /**
     * Gets or sets the target number of samples.
     *
     * <p>
     *     If not specified (null), a reasonable default is used.
     * </p>
     */
    public final Integer getSampleCount()
    {
        return sampleCount;
    }

    /**
     * Gets or sets the target number of samples.
     *
     * <p>
     *     If not specified (null), a reasonable default is used.
     * </p>
     */
    public final void setSampleCount(Integer value)
    {
        if (sampleCount == null ? value == null : sampleCount.equals(value)) {
            return;
        }

        sampleCount = value;
    }
}
