/*
 * Carries the result of ClusterCount.detect: the scores in the order the counts were given, and
 * the same scores ranked from best to worst.
 */
package com.selreto.analysis;

import java.util.Collections;
import java.util.List;

public final class ClusterCountOutput {
    /**
     * Both lists are wrapped in read-only views rather than copied, so callers cannot change them
     * through this object.
     */
    ClusterCountOutput(List<ClusterScore> scores, List<ClusterScore> bestToWorst) {
        this.scores = Collections.unmodifiableList(scores);
        this.bestToWorst = Collections.unmodifiableList(bestToWorst);
    }

    /**
     * Gets the list of cluster scores.
     */
    public List<ClusterScore> getScores() {
        return scores;
    }

    private List<ClusterScore> scores;

    /**
     * Gets the list of cluster scores in best to worst order.
     */
    public List<ClusterScore> getBestToWorst() {
        return bestToWorst;
    }

    private List<ClusterScore> bestToWorst;
}
