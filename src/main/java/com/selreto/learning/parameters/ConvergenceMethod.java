package com.selreto.learning.parameters;

/**
* Specifies how convergence of the parameters is measured.
*/
public enum ConvergenceMethod {

    /**
    * A parameter-based convergence measure.
    */
    PARAMETERS,

    /**
    * A likelihood-based convergence measure.
    */
    LOG_LIKELIHOOD
}
