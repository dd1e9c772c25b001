/*
 * Wraps a Double interval for expressions, copying its bounds into public fields at construction
 * and delegating Contains to the interval.
 */
package com.selreto.inference;

import com.selreto.Interval;

@ExpressionTypePresent
final class IntervalProxy implements Comparable {
	@ExpressionMemberPresent
	public final double Minimum;
	@ExpressionMemberPresent
	public final double Maximum;
	private Interval<Double> interval;
	
	public IntervalProxy(Interval<Double> interval) {
		this.interval = interval;
		this.Minimum = interval.getMinimum();
		this.Maximum = interval.getMaximum();
	}
	@ExpressionMemberPresent
	public final boolean Contains(double value) {
		return interval.contains(value);
	}
	@Override
	public final int compareTo(Object rhs) {
		Double other = (Double)rhs;
		return interval.compareTo(other);
	}	
}
