/*
 * Tags a variable context as a distribution's head or tail side.
 */
package com.selreto;

public enum HeadTail {
	HEAD, TAIL
}
