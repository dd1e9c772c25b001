/*
 * Pairs a nullable Double value with a weight. Two instances are equal when their weights match
 * and their values are equal, with two nulls counting as equal.
 */
package com.selreto.data.discovery;

public final class WeightedValue {	
	private Double value;
	private double weight;
	
	public final Double getValue() {
		return value;
	}

	public final void setValue(Double value) {
		this.value = value;
	}

	public final double getWeight() {
		return weight;
	}

	public final void setWeight(double value) {
		this.weight = value;
	}
	
	@Override
	public final boolean equals(Object o) {
		if (!(o instanceof WeightedValue))
			return false;
		
		WeightedValue w = (WeightedValue) o;
		
		if (this.weight != w.weight)
			return false;
		
		if (this.value == null)
			return w.value == null;
		
		return this.value.equals(w.value);
	}
	
	@Override
	public final int hashCode() {
		// Hashes the sum of weight and value, treating a null value as 0. Equal objects therefore
		// always share a hash, while pairs such as (1,2) and (2,1) also collide.
		double tmp = this.getWeight() + (this.getValue() == null ? 0.0 : this.getValue());
	    return (int) (Double.doubleToLongBits(tmp) ^ (Double.doubleToLongBits(tmp) >>> 32));
	}
}
