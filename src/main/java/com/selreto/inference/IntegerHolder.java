/*
 * Mutable box for one nullable Integer, null until set.
 */
package com.selreto.inference;

final class IntegerHolder {
	public Integer value;
}
