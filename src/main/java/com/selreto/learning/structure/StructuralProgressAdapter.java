/*
 * Lets parameter-learning progress updates be reported as structural-learning progress. Each
 * update builds a message from the label, the current test count and the iteration number,
 * converts it with the factory, and forwards the result.
 */
package com.selreto.learning.structure;

import com.selreto.learning.parameters.DistributionMonitoring;
import com.selreto.learning.parameters.ParameterLearningProgress;
import com.selreto.learning.parameters.ParameterLearningProgressInfo;

final class StructuralProgressAdapter implements ParameterLearningProgress {

    private StructuralLearningProgress structuralProgress;

    private ResultFunction<String,StructuralLearningProgressInfo> infoFactory;

    private String label;
    private Integer testCount;

    @Override
    public DistributionMonitoring getDistributionMonitoring( ) {
        // This adapter requests no distribution monitoring.
        return DistributionMonitoring.NONE;
    }

    public StructuralProgressAdapter(StructuralLearningProgress structuralProgress,String label,ResultFunction<String,StructuralLearningProgressInfo> infoFactory) {
        this.structuralProgress=structuralProgress;
        this.infoFactory=infoFactory;
        this.label=label;
    }
    /**
     * Until this is called, testCount is null and the message shows "test count = null".
     */
    public void setTestCount(Integer testCount) {
        this.testCount=testCount;
    }
    @Override
    public void update(ParameterLearningProgressInfo info) {
        // Without a structural listener, updates are ignored and the factory is never called.
        if( structuralProgress==null ) {
            return;
        }
        // For example, label "Search", 12 tests and iteration 3 give "Search, test count = 12
        // (Iteration 3)".
        String message = String.format( "%s, test count = %s (Iteration %s)",label,testCount,info.getIterationCount() );
        StructuralLearningProgressInfo progressInfo = infoFactory.apply(message );
        structuralProgress.update(progressInfo);
    }
}
