package com.selreto;

/**
 * Options for the Decompose method.
 */
public final class DecomposeOptions {

	private Double nodeWidthOverride;

	private double gap;

	public DecomposeOptions() {
		this.gap = 50d;
	}

	/**
	 * Gets the optional node width override, or null if not set.
	 */
	public final Double getNodeWidthOverride() {
		return this.nodeWidthOverride;
	}

	/**
	 * Sets the optional node width override, or null to clear it.
	 */
	public final void setNodeWidthOverride(Double value) {
		if (this.nodeWidthOverride == null) {
			if (value == null) {
				return;
			}
		}
		else if (this.nodeWidthOverride.equals(value)) { 
			return;
		}
		this.nodeWidthOverride = value;
	}

	/**
	 * Returns the gap. Defaults to 50.
	 * 
	 * @return the gap.
	 */
	public final double getGap() {
		return this.gap;
	}

	/**
	 * Sets the gap.
	 * 
	 * @param value the gap.
	 */
	public final void setGap(double value) {
		if (this.gap == value) {
			return;
		}
		this.gap = value;
	}

}
