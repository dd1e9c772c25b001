/*
 * The best link move found by a search step: the move, the network score after it, and the
 * families it changes with their new (score, weighted case count) pairs, index for index.
 */
package com.selreto.learning.structure;

import java.util.List;

final class ScoredMove {

    private final LinkMove move;
    private final double score;
    private final List<NodeContexts> nodeContexts;
    private final List<DoublePair> counts;

    public ScoredMove(LinkMove move, double score, List<NodeContexts> nodeContexts, List<DoublePair> counts) {
        this.move = move;
        this.score = score;
        this.nodeContexts = nodeContexts;
        this.counts = counts;
    }

    public LinkMove getMove() {
        return this.move;
    }

    public double getScore() {
        return this.score;
    }

    public List<NodeContexts> getNodeContexts() {
        return this.nodeContexts;
    }

    public List<DoublePair> getCounts() {
        return this.counts;
    }
}
