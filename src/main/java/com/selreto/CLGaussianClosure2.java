/*
 * Pair callback that copies one configuration's entry from a source CLGaussian into a target. It
 * copies the table value, then for each continuous head variable the mean, the covariances and the
 * weights on each continuous tail variable.
 */
package com.selreto;

final class CLGaussianClosure2 implements PairAction
{
	private CLGaussian source;
	private CLGaussian target;

	CLGaussianClosure2(CLGaussian source, CLGaussian target)
	{
		this.source = source;
		this.target = target;
	}

	@Override
	public final void accept(Object targetIndex_, Object sourceIndex_) {
		int targetIndex = ((Integer)targetIndex_).intValue();
		int sourceIndex = ((Integer)sourceIndex_).intValue();
		this.target.getTable().set(targetIndex, this.source.table.get(sourceIndex));
		for (int u = 0; u < this.target.getSortedContinuousHead().size(); u++)
		{
			this.target.setMean(targetIndex, u, this.source.getMean(sourceIndex, u));
			// Because v starts at u, each unordered head pair is copied once, covering the upper
			// triangle only.
			for (int v = u; v < this.target.getSortedContinuousHead().size(); v++)
			{
				this.target.setCovariance(targetIndex, u, v, this.source.getCovariance(sourceIndex, u, v));
			}
			for (int v = 0; v < this.target.sortedContinuousTail.size(); v++)
			{
				this.target.setWeight(targetIndex, u, v, this.source.getWeight(sourceIndex, u, v));
			}
		}
	}
}
