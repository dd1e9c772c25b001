package com.selreto.data.discovery;

import com.selreto.Cancellation;
import com.selreto.DefaultCancellation;
import com.selreto.data.DataProgress;

public final class VariableGeneratorOptions {
	private Cancellation cancellation = new DefaultCancellation();
	private int autoDetectDiscreteLimit = 10;
	private String weightColumn;
	private boolean detectIntegralFloats = true;
	private VariableGeneratorProgress progress;
	private DataProgress dataProgress;
	
	public final DataProgress getDataProgress() {
		return dataProgress;
	}
	
	public final void setDataProgress(DataProgress value) {
		if (dataProgress == null ? value == null : dataProgress.equals(value))
			return;
		
		dataProgress = value;
	}
	
	public final Cancellation getCancellation() {
		return cancellation;
	}

	public final void setCancellation(Cancellation value) {
		if (cancellation == null ? value == null : cancellation.equals(value))
			return;
		
		if (value == null)
			throw new NullPointerException("value");
		
		cancellation = value;
	}
	
	public final VariableGeneratorProgress getProgress() {
		return progress;
	}

	public final void setProgress(VariableGeneratorProgress value) {
		if (progress == null ? value == null : progress.equals(value))
			return;
		
		progress = value;
	}
	
	/***
	 * Float or double values that are integral i.e. do not contain decimals
	 * in the
	 * input data Y/N ? Default: true
	 */
	public final boolean getDetectIntegralFloats() {
		return detectIntegralFloats;
	}

	public final void setDetectIntegralFloats(boolean value) {
		if (value == detectIntegralFloats)
			return;

		detectIntegralFloats = value;
	}

	/***
	 * Input values will be treated as discrete if the number of distinct
	 * values
	 * <= this. Default: 10
	 */
	public final int getAutoDetectDiscreteLimit() {
		return autoDetectDiscreteLimit;
	}

	public final void setAutoDetectDiscreteLimit(int value) {
		if (value == autoDetectDiscreteLimit)
			return;

		autoDetectDiscreteLimit = value;
	}
	
	/**
	 * Column containing the relative weight of each record.
	 */
	public final String getWeightColumn() {
		return weightColumn;
	}

	public final void setWeightColumn(String value) {
		if (value == null ? weightColumn == null : value.equals(weightColumn))
			return;

		weightColumn = value;
	}	
}
