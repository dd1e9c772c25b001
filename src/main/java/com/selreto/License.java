/*
 * Licence state of the library. This build has no licence key, setting or activation of any kind,
 * so it always runs as a trial: getIsValid is never true, which keeps the trial session limit of
 * Network.validateTrialSession and the refusal of Network.save(String) in force.
 */
package com.selreto;

/**
 * Provides the licence state of the library.
 */
public final class License
{
	private License()
	{
	}

	/**
	 * Gets a value indicating whether a valid licence is in place.
	 * @return Always false: this build has no licence.
	 */
	public static boolean getIsValid()
	{
		return false;
	}
}
