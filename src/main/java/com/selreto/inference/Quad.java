/*
 * Mutable container of four public fields, each null until assigned.
 */
package com.selreto.inference;

final class Quad<T1, T2, T3, T4> {
	public T1 first;
	public T2 second;
	public T3 third;
	public T4 fourth;
}
