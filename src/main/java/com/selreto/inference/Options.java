/*
 * Mutable single-field box for a double, zero until assigned.
 */
package com.selreto.inference;

public final class Options {
    public double value;
}
