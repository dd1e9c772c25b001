/*
 * Read-only list view that wraps the given results without copying them; the add and set methods
 * inherited from AbstractList throw UnsupportedOperationException.
 */
package com.selreto.analysis;

import java.util.AbstractList;
import java.util.List;

public final class DSeparationTestResultCollection extends AbstractList<DSeparationTestResult> {

    private List<DSeparationTestResult> results;

    DSeparationTestResultCollection(List<DSeparationTestResult> results) {
      this.results = results;
    }

    @Override
    public DSeparationTestResult get(int index) {
      return this.results.get(index);
    }

    @Override
    public int size() {
      return this.results.size();
    }
}
