package com.selreto.analysis;

import java.util.List;

public final class DSeparationOutput {
    private DSeparationTestResultCollection testResults;

    DSeparationOutput(List<DSeparationTestResult> testResults) {
      this.testResults = new DSeparationTestResultCollection(testResults);
    }

    /**
     * The d-separation results for each test after running a d-separation query.
     *
     * The order is the same as the test nodes list supplied in a
     * <p>
     * public static DSeparationOutput calculate(Network network, List<Node> sourceNodes, List<Node> testNodes, Evidence evidence, DSeparationOptions options)
     * </p>
     */
    public DSeparationTestResultCollection getTestResults() {
      return testResults;
    }
}
