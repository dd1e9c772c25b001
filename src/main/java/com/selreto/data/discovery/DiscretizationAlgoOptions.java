/*
 * Options for multi-column discretization: the name of the optional weight column and the
 * cancellation handed to parameter learning. The cancellation starts as a DefaultCancellation, and
 * its setter rejects null, so it is never null; the weight column may be null.
 */
package com.selreto.data.discovery;

import com.selreto.Cancellation;
import com.selreto.DefaultCancellation;

public final class DiscretizationAlgoOptions {
    public DiscretizationAlgoOptions() {
    }

    public DiscretizationAlgoOptions(final String weightColumn) {
        this.weightColumn = weightColumn;
    }

    private String weightColumn;
    public final String getWeightColumn() {
        return weightColumn;
    }
    public final void setWeightColumn(final String value) {
        // Assigning an equal value returns early, null-safely, without changing the field.
        if (this.weightColumn == null ? value == null : this.weightColumn.equals(value)) {
            return;
        }
        this.weightColumn = value;
    }

    private Cancellation cancellation = new DefaultCancellation();

    public final Cancellation getCancellation() {
        return this.cancellation;
    }

    public final void setCancellation(final Cancellation value) {
        // The equality check runs before the null check, but the field is never null, so a null
        // value always reaches the exception.
        if (this.cancellation == null ? value == null : this.cancellation.equals(value)) {
            return;
        }
        if (value == null) {
            throw new NullPointerException("value");
        }
        this.cancellation = value;
    }
}
