package com.selreto.statistics;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.Table;
import com.selreto.VariableContext;

import java.util.List;

/**
 * Provides various entropy methods. 
 */
public final class Entropy {
    
    private Entropy() {
        super();
    }
    
    /**
     * Gets the entropy of a distribution.
     * @param joint The distribution.
     * @param logarithmBase How to log outcomes.
     * @return The entropy.
     * The <see cref="Distribution"/> must already be normalized (i.e. the values must sum to 1).
     */
    public static double calculate(Distribution joint, LogarithmBase logarithmBase) {
        return calculate(joint,null,logarithmBase);
    }
 
    /**
     * Gets the entropy of a distribution, conditioned on the supplied variables.
     * @param joint The distribution.
     * @param conditionOn The conditional variables.
     * @param logarithmBase How to log outcomes.
     * @return The entropy.
     * The <see cref="Distribution"/> must already be normalized (i.e. the values must sum to 1).
     */
    public static double calculate(Distribution joint, List<VariableContext> conditionOn, LogarithmBase logarithmBase) {
        
        if (joint instanceof CLGaussian) {
            return calculate((CLGaussian)joint, conditionOn, logarithmBase);
        }

        return calculate(joint.getTable(),conditionOn,logarithmBase);
    }

    /**
     * Gets the entropy of a <see cref="Table"/>.
     * @param joint The distribution.
     * @param logarithmBase How to log outcomes.
     * @return The entropy.
     * The <see cref="Table"/> must already be normalized (i.e. the values must sum to 1).
     */
    public static double calculate(Table joint, LogarithmBase logarithmBase) {
        return calculate(joint,null,logarithmBase);
    }

    /**
     * Gets the entropy of a <see cref="Table"/>, conditioned on the supplied variables.
     * @param joint The distribution.
     * @param conditionOn The conditional variables.
     * @param logarithmBase How to log outcomes.
     * @return The entropy.
     * The <see cref="Table"/> must already be normalized (i.e. the values must sum to 1).
     */
    public static double calculate(Table joint, List<VariableContext> conditionOn, LogarithmBase logarithmBase) {

        boolean log2;
        
        switch (logarithmBase) {
            case NATURAL: log2 = false; break;
            case TWO: log2 = true; break;
            default: throw new IllegalArgumentException("Logarithm base not recognized");
        }

        return InformationMeasures.tableEntropy(joint,conditionOn,log2);
    }       

    /**
     * Gets the entropy of a <see cref="CLGaussian"/> distribution.
     * @param joint The distribution.
     * @param logarithmBase How to log outcomes.
     * @return The entropy.
     */
    public static double calculate(CLGaussian joint, LogarithmBase logarithmBase) {        
        return calculate(joint,null,logarithmBase);
    }
 
    /**
     * Gets the entropy of a <see cref="CLGaussian"/> distribution, conditioned on the supplied variables.
     * @param joint The distribution.
     * @param conditionOn The conditional variables.
     * @param logarithmBase How to log outcomes.
     * @return The entropy.
     */
    public static double calculate(CLGaussian joint, List<VariableContext> conditionOn, LogarithmBase logarithmBase) {
        boolean log2;
        
        switch (logarithmBase) {
            case NATURAL: log2 = false; break;
            case TWO: log2 = true; break;
            default: throw new IllegalArgumentException("Logarithm base not recognized");
        }

        return InformationMeasures.gaussianEntropy(joint,conditionOn,log2);
    }
     
}
