package com.selreto.analysis;

import com.selreto.statistics.LogarithmBase;

/**
 * Represents Value of Information output options
 */
public final class ValueOfInformationOptions {

    /**
     * Creates a new ValueOfInformationOptions object.
     */
    public ValueOfInformationOptions() {
        // for mutual information
        this.setLogarithmBase(LogarithmBase.NATURAL);
    }

    private LogarithmBase logarithmBase;

    /**
     * The logarithm in mutual information. Default is LogarithmBase.NATURAL.
     */
    public final LogarithmBase getLogarithmBase() {
        return logarithmBase;
    }

    /**
     * The logarithm in mutual information. Default is LogarithmBase.NATURAL.
     */
    public final void setLogarithmBase(LogarithmBase value) {
        this.logarithmBase = value;
    }

    private Integer terminalTime;

    /**
     * Terminal time series slice index.
     */
    public final Integer getTerminalTime() {
        return terminalTime;
    }

    /**
     * Terminal time series slice index.
     */
    public final void setTerminalTime(Integer value) {
        this.terminalTime = value;
    }

}
