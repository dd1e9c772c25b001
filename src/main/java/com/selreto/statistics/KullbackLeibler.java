package com.selreto.statistics;

import com.selreto.Distribution;

/**
 * Computes the statistical error between two distributions (the Kullback Leibler divergence DKL).
 */
public final class KullbackLeibler {
    
    private KullbackLeibler() {
        super();
    }
    
    /**
     * Computes the Kullback Leibler divergence DKL.
     * @param priorQ The prior distribution.
     * @param posteriorP The posterior distribution.
     * @param logarithm The base of the logarithm to weigh each probability.
     * @return The Kullback Leibler divergence.
     * <p>
     * The distributions must be normalized (i.e. their tables must sum to 1).
     * This is an ERROR not STATISTICAL DISTANCE, i.e. it is NOT symmetric. 
     * </p>
     */
    public static double divergence(Distribution priorQ, Distribution posteriorP, LogarithmBase logarithm) {
        boolean log2 = (logarithm == LogarithmBase.TWO);
        return InformationMeasures.kullbackLeibler(priorQ,posteriorP,log2);
    }
}
