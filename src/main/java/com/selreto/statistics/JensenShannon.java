package com.selreto.statistics;

import com.selreto.Distribution;
import com.selreto.VariableContext;
import com.selreto.VariableKind;
import com.selreto.VariableValueType;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Computes the statistical distance between two or more distributions (the Jensen Shannon divergence JSD).
 */
public final class JensenShannon { 
    
    private JensenShannon() {
        super();
    }
    
    /**
     * Computes the JSD between 2 distributions.  This is a statistical distance not error, i.e. it is symmetric.
     * @param p The left hand distribution.
     * @param q The right hand distribution.
     * @param logarithm The base of the logarithm to weigh each probability.
     * @return The Jensen Shannon divergence.
     * <p>
     * The distributions must be normalized (i.e. their tables must sum to 1).
     * </p>
     */
    public static double divergence(Distribution p, Distribution q, LogarithmBase logarithm) {
        List<Distribution> distributions = Arrays.asList(p, q);
        List<Double> weights = Arrays.asList(0.5, 0.5);
        return divergence(distributions, weights, logarithm);
    }

    /**
     * Computes the JSD between a list of distributions and weights.  This is a statistical distance not error, i.e. it is symmetric.
     * @param distributions The distributions.
     * @param weights The weights for each distribution.
     * @param weightedAverageLogarithm The base of the logarithm to weigh each probability.
     * @return The Jensen Shannon divergence.
     * <p>
     * All distributions must have the same variables, and must be normalized (i.e. their tables must sum to 1).
     * </p>
     */
    private static double divergence(List<Distribution> distributions, List<Double> weights, LogarithmBase weightedAverageLogarithm) {

        if (distributions == null) { 
            throw new NullPointerException("distributions");
        }

        if (weights == null) {
            throw new NullPointerException("weights");
        }

        if (distributions.size() < 2) {
          throw new IllegalArgumentException("A minimum of 2 distributions is required");
        }

        if (weights.size() != distributions.size()) {
          throw new IllegalArgumentException("weight count must match distribution count");
        }

        boolean hasContinuousVariables = false;
        boolean hasDiscreteVariables = false;

        for (int m = 0; m < distributions.size(); m++) {
            Distribution distribution;
            if ((distribution = distributions.get(m)) == null) {
                throw new NullPointerException("distributions cannot be null");
            }
          
            validateDistribution(distribution);

            // must sum to 1.
            {
              double sum = distribution.getTable().sum();
              if (Math.abs(sum - 1d) > 1e-6) {
                throw new IllegalArgumentException("Discrete distributions must be normalized (sum to 1).  This includes continuous distributions, e.g. a CLGaussian distribution x should have x.Table[0] == 1.");
              }
            }
         
            if (m > 0) {
                {
                    Distribution previous = distributions.get(m - 1);

                    boolean sameVariables =
                          distribution.getSortedVariables().size() == previous.getSortedVariables().size() && 
                          distribution.getSortedVariables().containsAll(previous.getSortedVariables(),false);

                    if (! sameVariables) {
                      throw new IllegalArgumentException("The variables in each distribution must match");
                    }
                }
            } else {
                for (int v = 0; v < distribution.getSortedVariables().size(); v++) {
                    if (distribution.getSortedVariables().get(v).getVariable().getValueType() == VariableValueType.CONTINUOUS) {
                        hasContinuousVariables = true;
                    } else {
                        hasDiscreteVariables = true;
                    }
                }
            }
        }
       
        if (hasDiscreteVariables && hasContinuousVariables) {
          throw new UnsupportedOperationException("Mixed discrete / continuous distributions not currently supported");
        }

        int n = distributions.size();

        if (n == 2) {
            if (hasContinuousVariables) {
                Random random = new Random(0);
                return InformationMeasures.jensenShannon(
                    distributions.get(0),
                    distributions.get(1),
                    weights.get(0),
                    weights.get(1),
                    random,
                    weightedAverageLogarithm == LogarithmBase.TWO);
            } else {

                if (weights.get(0) != 0.5 || weights.get(1) != 0.5) {
                  throw new UnsupportedOperationException("Non uniform weights not yet supported");
                }
                
                Distribution mixture = distributions.get(0).copy();

                mixture.getTable().multiplyInPlace(weights.get(0));

                for (int i = 0; i < mixture.getTable().size(); i++) {
                    double probability1 = weights.get(1) * distributions.get(1).getTable().get(i);
                    mixture.getTable().set(i, mixture.getTable().get(i) + probability1);
                }
                
                double kullback0 = KullbackLeibler.divergence(mixture, distributions.get(0), weightedAverageLogarithm);
                double kullback1 = KullbackLeibler.divergence(mixture, distributions.get(1), weightedAverageLogarithm);

                return (weights.get(0) * kullback0) + (weights.get(1) * kullback1);
            }
        } else {
            throw new UnsupportedOperationException("Only currently supported for 2 distributions");
        }
    }
    
    private static void validateDistribution(Distribution p) {
        // check all variables
        for (VariableContext pvc : p.getSortedVariables()) {

          if (pvc.isTail()) {
            throw new UnsupportedOperationException("Tail (conditional) variables not supported");
          }

          if (pvc.getVariable().getKind() != VariableKind.PROBABILITY) {
            throw new UnsupportedOperationException("Kullback Leibler divergence not supported for decision or utility nodes");
          }
        }
    }    
}
