/*
 * Holds the settings for a likelihood sampling query, each as a private field with a getter and
 * setter. The defaults are 1000 samples, SUM propagation, the DEFAULT decision algorithm, a new
 * DefaultCancellation, retained query evidence and query-optimized handling of inconsistent
 * evidence; seed and terminal time start null. Each setter returns early when the new value
 * matches the current one and otherwise assigns it, with no range or null checks.
 */
package com.selreto.inference;

import com.selreto.Cancellation;
import com.selreto.DefaultCancellation;
import com.selreto.PropagationMethod;

	public final class LikelihoodSamplingQueryOptions implements QueryOptions, QuerySamplingOptions
	{
		@Override
		public final Integer getSampleCount() {
			return sampleCount;
		}
		@Override
		public final void setSampleCount(Integer value) {
			// A null field is compared with null directly, because calling equals on it would
			// throw; a non-null field uses equals, so a distinct boxed Integer with the same
			// number counts as no change. For example, 1000 then 1000 returns early, but null then
			// 5 assigns.
			if (sampleCount == null)
			{
				if (value == null) return;
			}
			else
			{
				if (sampleCount.equals(value)) return;
			}
			sampleCount = value;
		}
		/**
		 * Boxed, so callers may set it to null; nothing here rejects zero or negative counts.
		 */
		private Integer sampleCount = Integer.valueOf(1000);

		public final Integer getSeed() {
			return seed;
		}
		public final void setSeed(Integer value) {
			if (seed == null)
			{
				if (value == null) return;
			}
			else
			{
				if (seed.equals(value)) return;
			}
			seed = value;
		}
		/**
		 * Null until set; this class never picks a seed itself.
		 */
		private Integer seed;

		@Override
		public final Integer getTerminalTime() {
			return terminalTime;
		}
		@Override
		public final void setTerminalTime(Integer value) {
			if (terminalTime == null)
			{
				if (value == null) return;
			}
			else
			{
				if (terminalTime.equals(value)) return;
			}
			terminalTime = value;
		}
		private Integer terminalTime;

		@Override
		public final PropagationMethod getPropagation() {
			return propagation;
		}
		@Override
		public final void setPropagation(PropagationMethod value) {
			// Reference comparison suffices here, and passing null is accepted.
			if (propagation == value) return;
			propagation = value;
		}
		private PropagationMethod propagation = PropagationMethod.SUM;

		@Override
		public final DecisionAlgorithm getDecisionAlgorithm() {
			return decisionAlgorithm;
		}
		@Override
		public final void setDecisionAlgorithm(DecisionAlgorithm value) {
			if (decisionAlgorithm == value) return;
			decisionAlgorithm = value;
		}
		private DecisionAlgorithm decisionAlgorithm = DecisionAlgorithm.DEFAULT;

		@Override
		public final Cancellation getCancellation() {
			return cancellation;
		}
		@Override
		public final void setCancellation(Cancellation value) {
			if (cancellation == value) return;
			cancellation = value;
		}
		/**
		 * Each options instance creates its own cancellation object unless one is passed in.
		 */
		private Cancellation cancellation = new DefaultCancellation();

		@Override
		public final boolean getLogLikelihood() {
			return logLikelihood;
		}
		@Override
		public final void setLogLikelihood(boolean value) {
			if (logLikelihood == value) return;
			logLikelihood = value;
		}
		/**
		 * Both boolean flags default to false.
		 */
		private boolean logLikelihood;

		@Override
		public final boolean getConflict() {
			return conflict;
		}
		@Override
		public final void setConflict(boolean value) {
			if (conflict == value) return;
			conflict = value;
		}
		private boolean conflict;

		@Override
		public final QueryEvidenceMode getQueryEvidenceMode() {
			return queryEvidenceMode;
		}
		@Override
		public final void setQueryEvidenceMode(QueryEvidenceMode value) {
			if (queryEvidenceMode == value) return;
			queryEvidenceMode = value;
		}
		private QueryEvidenceMode queryEvidenceMode = QueryEvidenceMode.RETAIN_QUERY_EVIDENCE;

		@Override
		public final InconsistentEvidenceMode getInconsistentEvidenceMode() {
			return inconsistentEvidenceMode;
		}
		@Override
		public final void setInconsistentEvidenceMode(InconsistentEvidenceMode value) {
			if (inconsistentEvidenceMode == value) return;
			inconsistentEvidenceMode = value;
		}
		private InconsistentEvidenceMode inconsistentEvidenceMode = InconsistentEvidenceMode.QUERY_OPTIMIZED;
	}
