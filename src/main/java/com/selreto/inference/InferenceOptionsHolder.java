/*
 * Holds query options: an optional limit, where null means unset, a weight starting at zero, and a
 * variable list created once for each holder.
 */
package com.selreto.inference;

class InferenceOptionsHolder {

	private Integer limit;
	private double weight = 0.0;
	private VariableList items;

	public InferenceOptionsHolder() {
		items = new VariableList();
	}

	public Integer getLimit() {
		return limit;
	}
	public void setLimit(Integer value) {
		// Null passes so the limit can be cleared; a negative number throws and leaves the
		// previous limit unchanged.
		if (value != null && value < 0) {
			throw new IllegalArgumentException("Value must be non negative");
		}
		limit = value;
	}

	public double getWeight() {
		return weight;
	}
	public void setWeight(double value) {
		weight = value;
	}

	public Double getDefaultWeight() {
		return null;
	}

	public VariableList getItems() {
		return items;
	}

}
