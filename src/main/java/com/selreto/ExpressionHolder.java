/*
 * Single getter that returns an associated Scope.
 */
package com.selreto;

interface ExpressionHolder {
	Scope getExpression();
}
