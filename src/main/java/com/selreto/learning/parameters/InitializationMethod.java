package com.selreto.learning.parameters;

/**
* Specifies desired parameter initialization methods.
*/
public enum InitializationMethod {

    /**
    * The most appropriate method is chosen automatically.
    */
    AUTO,

    /**
    * Random sampling is used.
    */
    SAMPLING,

    /**
    * Clustering is used.
    */
    CLUSTERING
}
