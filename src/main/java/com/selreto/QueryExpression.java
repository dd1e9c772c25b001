package com.selreto;

/** An expression for use during an inference algorithm query.
 */
public interface QueryExpression extends Expression {
	/** The variable owner.
	 * @return The variable owner.
	 */
	Variable getOwner();
}
