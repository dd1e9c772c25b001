/*
 * Records pairwise mutual information from independence tests into a shared lower-triangular
 * matrix. Each batch of statements is run through the search, and each result is written at the
 * row of the larger variable index and the column of the smaller one. Statements about timed
 * variables are rejected.
 */
package com.selreto.learning.structure;

import com.selreto.Cancellation;
import com.selreto.Variable;
import com.selreto.data.EvidenceReaderCommand;

import java.util.Map;

final class DependencyCallback implements ResultCallback<TestBatch> {

    private IndependenceSearch search;

    private EvidenceReaderCommand command;
    private IndependenceOptions options;
    private LearningContext context;
    private Cancellation cancellation;
    /**
     * Every variable in a returned statement must be a key here, because each lookup is unboxed to
     * an int.
     */
    private Map<Variable, Integer> indexes;
    /**
     * Written only below the diagonal, in matrix[larger][smaller]; the diagonal and upper triangle
     * are never set.
     */
    private Double[][] matrix;
    private boolean useFirstValue;

    DependencyCallback(IndependenceSearch search, EvidenceReaderCommand command,IndependenceOptions options,LearningContext context,Cancellation cancellation,Map<Variable,Integer> indexes,Double[][] matrix,boolean useFirstValue) {
        this.search = search;
        this.command=command;
        this.options=options;
        this.context=context;
        this.cancellation=cancellation;
        this.indexes=indexes;
        this.matrix=matrix;
        this.useFirstValue=useFirstValue;
    }

    @Override
    public void accept(TestBatch b) {

        IndependenceResult[] results = search.search(b,command,options,context,cancellation );

        int xIndex,yIndex;
        for( IndependenceResult result : results ) {

            TimedVariable x = result.getStatement( ).getX( );
            TimedVariable y = result.getStatement( ).getY( );

            // Only untimed variables map to a matrix cell, so any time value aborts the whole
            // batch.
            if( x.getTime( )!=null || y.getTime( )!=null ) {
                throw new UnsupportedOperationException();
            }

            xIndex = indexes.get(x.getVariable());
            yIndex = indexes.get(y.getVariable());

            // A self-pair has no off-diagonal cell and is skipped. For example, indexes 2 and 5
            // write matrix[5][2].
            if( xIndex != yIndex ) {
                if( xIndex > yIndex ) {
                    matrix[xIndex][yIndex] = result.getMutualInformation( );
                } else {
                    matrix[yIndex][xIndex] = result.getMutualInformation( );
                }
            }
        }
    }
}
