package com.selreto.learning.parameters;

/**
* Specifies desired distribution monitoring behavior.
*/
public enum DistributionMonitoring {

    /**
    * Do not monitor distributions.
    */
    NONE,

    /**
    * Monitor all distributions.
    */
    ALL
}
