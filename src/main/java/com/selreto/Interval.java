package com.selreto;

/**
 * Represents a point range.
 */
public final class Interval<T extends Comparable> implements Comparable<T> {

	private T minimum;
	private T maximum;
	private IntervalEndPoint minimumEndPoint;
	private IntervalEndPoint maximumEndPoint;

	/** Creates an instance of <b>Interval</b>.
	 * @param minimum The minimum value.
	 * @param maximum The maximum value.
	 * @param minimumEndPoint The minimum end point.
	 * @param maximumEndPoint The maximum end point.
	 */
	public Interval(T minimum, T maximum, IntervalEndPoint minimumEndPoint, IntervalEndPoint maximumEndPoint){
		this.minimum=minimum;
		this.maximum=maximum;
		this.minimumEndPoint=minimumEndPoint;
		this.maximumEndPoint=maximumEndPoint;
	}

	/** Creates an instance of <b>Interval</b>. The minimum and maximum value are null and both end points are open. */
	public Interval() {
		this.minimumEndPoint=IntervalEndPoint.OPEN;
		this.maximumEndPoint=IntervalEndPoint.OPEN;
	}

	@Override
	public final boolean equals(Object obj) {
		if(!(obj instanceof Interval)){
			return false;
		}
		Interval other = (Interval)obj;
		return (this.minimum==null ? other.minimum==null : this.minimum.equals(other.minimum)) &&
		(this.maximum==null ? other.maximum==null : this.maximum.equals(other.maximum)) &&
		this.minimumEndPoint == other.minimumEndPoint &&
		this.maximumEndPoint == other.maximumEndPoint;
	}

	@Override
	public final int hashCode() {
		return (this.minimum==null ? 0 : this.minimum.hashCode()) + (this.maximum==null ? 0 : this.maximum.hashCode()) + this.minimumEndPoint.hashCode() + this.maximumEndPoint.hashCode();
	}

	/**
	 * Gets the maximum value.
	 */
	public final T getMaximum() {
		return this.maximum;
	}
	/**
	 * Sets the maximum value.
	 */
	public final void setMaximum(T value) {
		this.maximum=value;
	}
	/**
	 * Gets the maximum end point.
	 */
	public final IntervalEndPoint getMaximumEndPoint() {
		return this.maximumEndPoint;
	}
	/**
	 * Sets the maximum end point.
	 */
	public final void setMaximumEndPoint(IntervalEndPoint value) {
		this.maximumEndPoint=value;
	}
	/**
	 * Gets the minimum value.
	 */
	public final T getMinimum() {
		return this.minimum;
	}
	/**
	 * Sets the minimum value.
	 */
	public final void setMinimum(T value){
		this.minimum=value;
	}
	/**
	 * Gets the minimum end point.
	 */
	public final IntervalEndPoint getMinimumEndPoint(){
		return this.minimumEndPoint;
	}
	/**
	 * Sets the minimum end point.
	 */
	public final void setMinimumEndPoint(IntervalEndPoint value){
		this.minimumEndPoint=value;
	}
	/**
	 * Returns true if this interval contains the specified value.
	 *
	 * @param value The value to check if it falls within this interval.
	 * @return true if the value falls within this interval.
	 */
	public final boolean contains(T value) {
		if (this.compareTo(value) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Compares interval to a value
	 * The returned value will be positive if the value is below the interval, negative if above, 0 if inside the interval.
	 * By considering the sign of the return value a sort algorithm can be used.
	 *
	 * @param value A value
	 * @return 1, -1 or 0 depending on the position of the value relative to the interval.
	 */
	@Override
	public final int compareTo(T value){
		if (this.minimum.compareTo(this.maximum) > 0) {
			throw new IllegalStateException(String.format("Interval minimum [%s] is greater than the maximum [%s]", this.minimum, this.maximum));
		}
		
		int compare = value.compareTo(this.minimum);
		if (compare < 0) {
			return 1;
		} else if (compare == 0 && this.minimumEndPoint == IntervalEndPoint.OPEN) {
			return 1;
		} else {
			compare = value.compareTo(this.maximum);
			if (compare > 0) {
				return -1;
			} else if (compare == 0 && this.maximumEndPoint == IntervalEndPoint.OPEN) {
				return -1;
			}
		}
		// A constant interval will be considered equal to a single value
		return 0;
	}
	
	private static <U> String formatValue(U value) {
		if (value instanceof Double) {
			Double d = (Double)value;
			if (NetworkUtils.isNegativeInfinity(d)) {
				return "-Inf";
			} else if (NetworkUtils.isPositiveInfinity(d)) {
				return "+Inf";
			} else {
				return String.format("%.3G", d);
			}
		} else if (value instanceof Float) {
			Float f = (Float)value;
			if (Float.NEGATIVE_INFINITY == f) {
				return "-Inf";
			} else if (Float.POSITIVE_INFINITY == f) {
				return "+Inf";
			} else {
				return String.format("%.3G", f);
			}
		} else {
			return String.valueOf(value);
		}
	}

	@Override
	public final String toString(){
		String minOpen = this.minimumEndPoint == IntervalEndPoint.CLOSED ? "[" : "(";
		String maxOpen = this.maximumEndPoint == IntervalEndPoint.CLOSED ? "]" : ")";
		
		return String.format("%s%s,%s%s", minOpen, formatValue(this.minimum), formatValue(this.maximum), maxOpen);
	}
}
