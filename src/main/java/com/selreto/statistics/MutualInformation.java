package com.selreto.statistics;

import com.selreto.Distribution;
import com.selreto.VariableContext;

import java.util.Arrays;
import java.util.List;

/**
 * Provides mutual information.
 */
public final class MutualInformation {
    
    private MutualInformation() {
        super();
    }
    
    /**
     * Computes the mutual information between the supplied variables.
     * @param joint The joint distribution.
     * @param x A variable to compare.
     * @param y A variable to compare.
     * @param logarithmBase The base of the logarithm.
     * @return The mutual information.
     */
    public static double calculate(Distribution joint, VariableContext x, VariableContext y, LogarithmBase logarithmBase) {        
        return computeMutualInformation(joint, 
            Arrays.asList(x),
            Arrays.asList(y),
            null,
            logarithmBase);
    }

    /**
     * Computes the mutual information between two supplied variables conditional on a third variable <code>I(X;Y|Z)</code>.
     * @param joint The joint distribution.
     * @param x A variable to compare.
     * @param y A variable to compare.
     * @param conditionOn The conditioning variables.
     * @param logarithmBase The base of the logarithm.
     * @return The mutual information.
     */
    public static double calculate(Distribution joint, VariableContext x, VariableContext y, List<VariableContext> conditionOn, LogarithmBase logarithmBase) {        
        return computeMutualInformation(joint, 
            Arrays.asList(x),
            Arrays.asList(y),
            conditionOn,
            logarithmBase);
    }

    private static double computeMutualInformation(Distribution distribution, List<VariableContext> x, List<VariableContext> y, List<VariableContext> conditionOn, LogarithmBase logarithm) {
        boolean log2 = (logarithm == LogarithmBase.TWO);
        return InformationMeasures.conditionalMutualInformation(distribution,x,y,conditionOn,log2);
    }

    /**
     * Computes the mutual information between two supplied variable sets conditional on a third variable set <code>I(X;Y|Z)</code>.
     * @param joint The joint distribution.
     * @param x The variables to compare.
     * @param y The variables to compare.
     * @param conditionOn The conditioning variables.
     * @param logarithmBase The base of the logarithm.
     * @return The mutual information.
     */
    public static double calculate(Distribution joint, List<VariableContext> x, List<VariableContext> y, List<VariableContext> conditionOn, LogarithmBase logarithmBase) {        
        return computeMutualInformation(joint, x, y, conditionOn, logarithmBase);
    }
}
