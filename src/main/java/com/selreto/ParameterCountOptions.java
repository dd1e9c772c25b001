/*
 * Holds the one setting ParameterCounter reads: whether null distributions are left out of a
 * network's parameter count.
 */
package com.selreto;

/** 
 * Options for parameter counting.
 */
public final class ParameterCountOptions
{
	/**
	 * False by default, so null distributions are counted unless the caller opts out.
	 */
	private boolean excludeNullDistributions = false;
	/** 
	 * Whether distributions that are null should be excluded from the count. The default is false.
	 */
	public final boolean getExcludeNullDistributions()
	{
		return this.excludeNullDistributions;
	}
	public final void setExcludeNullDistributions(boolean value)
	{
		this.excludeNullDistributions = value;
	}
}
