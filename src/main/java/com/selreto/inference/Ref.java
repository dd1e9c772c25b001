/*
 * Mutable one-field box, null until set; lookup writes its result through one of these.
 */
package com.selreto.inference;

final class Ref<T1> {
	public T1 value;
}
