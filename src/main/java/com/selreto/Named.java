/*
 * Anything that reports a name, which NamedNodeGroup uses as a map key.
 */
package com.selreto;

interface Named {
	String getName();
}
