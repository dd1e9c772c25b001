/*
 * Turns each pair of variable indices into an independence statement and adds it to a shared
 * TestBatch. Cancellation is checked before any work is done. The conditioning set, if any, comes
 * from the variables of one fixed node.
 */
package com.selreto.learning.structure;

import com.selreto.Cancellation;
import com.selreto.Node;
import com.selreto.Variable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

final class IndexPairCallback implements ResultCallback<int[]> {

    private Variable[] variables;
    private Cancellation cancellation;
    private Node conditioning;

    private TestBatch batch;
    private ResultCallback callback;

    private long batchRowSize;
    private Double batchGBSize;

    IndexPairCallback(Cancellation cancellation,Variable[] variables,Node conditioning,TestBatch batch,ResultCallback<TestBatch> callback,long batchRowSize,Double batchGBSize) {
        this.cancellation=cancellation;
        this.variables=variables;
        this.conditioning=conditioning;
        this.batch=batch;
        this.callback=callback;
        this.batchRowSize=batchRowSize;
        this.batchGBSize=batchGBSize;
    }

    @Override
    public void accept(int[] indices) {

        // Throwing stops whatever is producing the index pairs, instead of queueing further
        // statements.
        if( cancellation.getCancel() ) {
            throw new CancellationException( );
        }
        // indices must hold at least two valid positions into variables: index 0 is X and index 1
        // is Y.
        int ix=indices[0];
        int iy=indices[1];

        Variable s1 = variables[ix];
        Variable s2 = variables[iy];

        if( conditioning==null ) {
            // no conditioning
            batch.add( new IndependenceStatement(new TimedVariable(s1),new TimedVariable(s2),null) );
        } else {
            List z = new ArrayList( );
            for( Variable v : conditioning.getVariables() ) {
                z.add(new TimedVariable(v));
            }
            batch.add( new IndependenceStatement(new TimedVariable(s1),new TimedVariable(s2),z) );
        }
        // Flush receives the callback and both limits after every added statement, so when batches
        // are dispatched is decided inside TestBatch.
        batch.flush( callback,false,batchRowSize,batchGBSize );
    }
}
