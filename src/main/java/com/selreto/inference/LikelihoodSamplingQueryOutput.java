/*
 * Carries the results of a likelihood sampling query: the seed used, plus nullable Doubles for log
 * likelihood and conflict.
 */
package com.selreto.inference;

	public final class LikelihoodSamplingQueryOutput implements QueryOutput
	{
		public final int getSeed() {
			return seed;
		}
		public final void setSeed(int value) {
			seed = value;
		}
		private int seed;

		@Override
		public final Double getLogLikelihood() {
			return logLikelihood;
		}
		@Override
		public final void setLogLikelihood(Double value) {
			logLikelihood = value;
		}
		private Double logLikelihood;

		@Override
		public final Double getConflict() {
			return conflict;
		}
		@Override
		public final void setConflict(Double value) {
			conflict = value;
		}
		private Double conflict;

		@Override
		public final void reset()
		{
			logLikelihood = null;
			conflict = null;
			// After reset, both Doubles read as null and the seed as -1 until set again.
			seed = -1;
		}
	}
