/*
 * Declares a sample count held as a boxed Integer, so it may be null, with a matching setter.
 */
package com.selreto.inference;

/**
 Options related to increasing the time taken for queries
 made using a sampling algorithm.
*/
public interface QuerySamplingOptions
{
    /**
    * The number of samples to use when sampling.
    */
    Integer getSampleCount();

    void setSampleCount(Integer value);
}
