package com.selreto.learning.parameters;

/**
* Specifies post processing of decision nodes after parameter learning.
*/
public enum DecisionPostProcessingMethod {

    NOT_APPLICABLE,

    /**
    * Decisions should be made with a uniform distribution.
    */
    UNIFORM,

    /**
    * Decisions should be made with their original probability distribution.
    */
    PROBABILITIES
}
