/*
 * Outcome of one test: separated, connected, or fully instantiated by hard evidence.
 */
package com.selreto.analysis;

public enum DSeparationCategory {
  D_SEPARATED,
  D_CONNECTED,
  FULLY_INSTANTIATED
}
