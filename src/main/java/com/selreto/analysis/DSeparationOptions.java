/*
 * Holds the optional terminal time that calculate passes to its time calculations and search; it
 * is null until set.
 */
package com.selreto.analysis;

/**
 * Options for d-separation queries.
 */
public final class DSeparationOptions {
  private Integer terminalTime;

  public final Integer getTerminalTime() {
    return terminalTime;
  }

    public final void setTerminalTime(Integer value) {
    terminalTime = value;
  }
}
