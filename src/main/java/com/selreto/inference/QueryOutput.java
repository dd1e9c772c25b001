/*
 * Declares nullable log likelihood and conflict results, plus a reset that in
 * LoopyBeliefQueryOutput sets both back to null.
 */
package com.selreto.inference;

/**
 The output from a query.
*/
public interface QueryOutput
{
    Double getLogLikelihood();

    void setLogLikelihood(Double value);

    Double getConflict();

    void setConflict(Double value);

    /**
     Resets the state of this object.
    */
    void reset();
}
