/*
 * Single-method callback that takes one argument and returns nothing.
 */
package com.selreto;

interface Consumer<T1> {
	void accept(T1 t1);
}
