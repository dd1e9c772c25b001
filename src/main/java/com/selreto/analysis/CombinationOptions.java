/*
 * Two flags read by Combinations.enumerate that decide whether null, meaning missing, appears as a
 * value in the generated combinations. Both are off by default.
 */
package com.selreto.analysis;

public final class CombinationOptions {
    private boolean enumerateMissing;

    /**
     * If true combinations with missing values will be enumerated. The default is false.
     *
     * When false, a combination will be enumerated for all possible values.<br/>
     *
     * When true, combinations in which one or more variables are missing (<code>null</code>) will also be enumerated.<br/>
     * Combinations with missing values will be enumerated in addition to combinations without missing values.
     */
    public boolean getEnumerateMissing() { return enumerateMissing; }
    public void setEnumerateMissing(boolean value) { this.enumerateMissing = value; }

    /**
     * Read only when enumerateMissing is true; it then decides whether the first combination, in
     * which every entry is null, is passed to the action.
     */
    private boolean enumerateAllMissing;

    /**
     * If true a combination with missing values for all variables will be enumerated. The default is false.
     * <p/>
     * When true, a combination in which all discrete variables are missing will be also enumerated.<br/>
     * This only applies if EnumerateMissing is also true.
     */
    public boolean getEnumerateAllMissing() { return enumerateAllMissing; }
    public void setEnumerateAllMissing(boolean value) { this.enumerateAllMissing = value; }
}
