/*
 * Public face over an internal SamplingSettings. Every accessor forwards to it under a different
 * name: sequence length maps to size, missing-data probability to rate, and its minimum to
 * threshold. The exclusion list is built over the settings' own variable list, so editing it edits
 * the settings directly.
 */
package com.selreto.data.sampling;

/**
 * Options for controlling data sampling.
 */
public final class DataSamplingOptions {

    private SamplingSettings settings;
    private ExcludedVariables missingDataExclusions;

    /**
     * Package-private so that the sampler can read the settings that these options fill in.
     */
    final SamplingSettings getSettings() {
        return settings;
    }

	public DataSamplingOptions() {
		settings = new SamplingSettings();
		// The settings must exist first, because the exclusions wrap their variable list.
		missingDataExclusions = new ExcludedVariables(settings.getVariables());
	}

	public final Integer getSequenceLength() {
		return settings.getSize();
	}

	public final void setSequenceLength(Integer value) {
		settings.setSize(value);
	}

	public final double getMissingDataProbability() {
		return settings.getRate();
	}

	public final void setMissingDataProbability(double value) {
		settings.setRate(value);
	}

	public final Double getMissingDataProbabilityMin() {
		return settings.getThreshold();
	}

	public final void setMissingDataProbabilityMin(Double value) {
		settings.setThreshold(value);
	}

	public final ExcludedVariables getMissingDataExclusions() {
		return missingDataExclusions;
	}
}
