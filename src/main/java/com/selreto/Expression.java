package com.selreto;

/**
 * Represents an expression.
 */
public interface Expression {
	/**
	 * Creates a new object that is a copy of the current instance.
	 */
	Expression copy();
	
	/**
	 * Gets the expression text.
	 */
	String getText();

	/**
	 * Sets the expression text.
	 */
	void setText(String value);

	/**
	 * Gets the expressions return type.
	 */
	ExpressionReturnType getReturnType();
}
