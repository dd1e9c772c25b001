/*
 * Mutable container of two public fields, each null until assigned.
 */
package com.selreto.inference;

final class Pair<T1, T2> {
	public T1 first;
	public T2 second;
}
