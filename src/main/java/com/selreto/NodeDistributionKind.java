/*
 * Distinguishes the three kinds of table held per distribution key.
 */
package com.selreto;

public enum NodeDistributionKind {
    PROBABILITY,
    EXPERIENCE,
    FADING;
}
