/*
 * Pairs a tested cluster count with its median cross-validated log likelihood score, which the
 * package-private constructor sets once and callers can only read.
 */
package com.selreto.analysis;

/**
 * The score for a given cluster count.
 */
public final class ClusterScore {
    ClusterScore(int clusterCount, double score) {
        this.clusterCount = clusterCount;
        this.score = score;
    }

    private int clusterCount;

    /**
     * The cluster count.
     */
    public int getClusterCount() { return clusterCount; }

    private double score;

    /**
     * The score for the cluster count.
     */
    public double getScore() { return score; }

}
