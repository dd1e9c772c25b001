/*
 * Names the discretization approaches that can be selected.
 */
package com.selreto.data.discovery;

public enum DiscretizationMethod {

    NONE,

    CLUSTERING,

    EQUAL_INTERVALS,

    EQUAL_FREQUENCIES;
}
