package com.selreto.learning.parameters;

/**
* Specifies the priors for discrete variables when learning.
*/
public enum DiscretePriorMethod {

    /**
    * A uniform prior is used.
    */
    UNIFORM,

    /**
    * Priors are set according to frequencies.
    */
    FREQUENCIES
}
