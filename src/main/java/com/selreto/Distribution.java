package com.selreto;

/**
 * Represents a conditional or global probability distribution.
 */
public interface Distribution {
	/**
	 * Gets a sorted list of variables for the Distribution.
	 */
	VariableContextCollection getSortedVariables();

	/**
	 * Shifts the time of the variables in the distribution.
	 *
	 * @param delta The time difference.
	 */
	void timeShift(int delta);

	/**
	 * Gets a flag indicating whether this distribution is locked.
	 */
	boolean getLocked();
	
	/**
	 * Sets a flag indicating whether this distribution is locked.
	 */
	void setLocked(boolean value);

	/**
	 * Gets a flag indicating whether this Distribution is read only.
	 */
	boolean isReadOnly();

	/**
	 * Gets the node that owns this Distribution, if any.
	 */
	Node getOwner();

	/**
	 * Gets the parent Distribution, if any.
	 */
	Distribution getOuter();

	/**
	 * Multiplies the existing Distribution by another Distribution.
	 *
	 * @param other The Distribution to multiply the existing Distribution by.
	 */
	Distribution multiply(Distribution other);

	/**
	 * Divides the existing Distribution by another Distribution (on the right).
	 *
	 * @param other The Distribution to divide the existing Distribution by.
	 */
	Distribution divide(Distribution other);

	/**
	 * Instantiates the Distribution for the specified value combination.
	 *
	 * @param values The values to instantiate.
	 */
	Distribution instantiate(Double[] values);

	/**
	 * Marginalizes a Distribution lhs out of the existing Distribution.
	 *
	 * @param lhs The Distribution to marginalize out.
	 */
	void marginalize(Distribution lhs);

	/**
	 * Marginalizes a Distribution lhs out of the existing Distribution.
	 *
	 * @param lhs The Distribution to marginalize out.
	 * @param method The PropagationMethod.
	 */
	void marginalize(Distribution lhs, PropagationMethod method);

	/**
	 * Creates a copy of this distribution.
	 */
	Distribution copy();

	/**
	 * Creates a copy of this distribution as would appear at the specified time.
	 *
	 * @param timeOffset The current time offset.
	 */
	Distribution copy(Integer timeOffset);

	/**Gets the underlying Table object.*/
	Table getTable();
}
