/*
 * The kinds of change a collection can undergo.
 */
package com.selreto;

public enum CollectionAction {
	INSERT,
	REMOVE,
	REPLACE,
	CLEAR
}
