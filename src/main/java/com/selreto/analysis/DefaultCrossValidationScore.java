/*
 * Holds one score fixed at construction and returns it from getScore.
 */
package com.selreto.analysis;

public final class DefaultCrossValidationScore implements CrossValidationScore {

	public DefaultCrossValidationScore(double score)
	{
		this.score = score;
	}
	
	@Override
	public final double getScore() {
		return score;
	}
	
	private double score;
	
}
