package com.selreto.analysis;

import com.selreto.Node;

public final class DSeparationTestResult {
    private Node node;

    private Integer time;

    private DSeparationCategory category;

    DSeparationTestResult(Node node, Integer time, DSeparationCategory category) {
      this.node = node;
      this.time = time;
      this.category = category;
    }

    /**
     * The original test node, as supplied to a d-separation query
     */
    public Node getNode() {
      return node;
    }

    /**
     * If evidence is temporal, the original time, as supplied to a d-separation query
     */
    public Integer getTime() {
      return time;
    }

    /**
     * The category (d-separated, d-connected or fully instantiated) of the test node/time
     */
    public DSeparationCategory getCategory() {
      return category;
    }
}
