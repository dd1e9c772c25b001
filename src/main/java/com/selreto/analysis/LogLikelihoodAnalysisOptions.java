package com.selreto.analysis;

import com.selreto.inference.InferenceFactory;
import com.selreto.inference.RelevanceTreeInferenceFactory;

/**
 * A POJO (plain old Java object) representing Options for Log Likelihood analysis
 *
 */
public final class LogLikelihoodAnalysisOptions {

    private InferenceFactory factory = new RelevanceTreeInferenceFactory();
    private int maxEvidenceSubsetSize = 1;
    private boolean keepEvidenceNotAnalyzed = true;
    private LogLikelihoodAnalysisSubsetMethod subsetMethod = LogLikelihoodAnalysisSubsetMethod.INCLUDE;

    /**
     * Represents whether or not evidence which is not to be analyzed should be kept (true, the default) or discarded.
     */
    public final boolean getKeepEvidenceNotAnalyzed(){
        return keepEvidenceNotAnalyzed;
    }
    public final void setKeepEvidenceNotAnalyzed(boolean value){
        keepEvidenceNotAnalyzed=value;
    }

    public final LogLikelihoodAnalysisSubsetMethod getSubsetMethod(){
        return subsetMethod;
    }
    public final void setSubsetMethod(LogLikelihoodAnalysisSubsetMethod value){
        subsetMethod=value;
    }

    /**
     * The maximum number of variables in each evidence subset. By default the maximum size of subset is set to 1.
     */
    public final int getMaxEvidenceSubsetSize(){
        return maxEvidenceSubsetSize;
    }
    public final void setMaxEvidenceSubsetSize(int value){

        if(value<=0)
            throw new IllegalArgumentException("Value must be greater than or equal to 1");

        maxEvidenceSubsetSize=value;
    }

    /**
     * The InferenceFactory used to perform the calculation. Defaults to RelevanceTreeInferenceFactory.
     */
    public final InferenceFactory getFactory(){
        return factory;
    }
    public final void setFactory(InferenceFactory value){

        if(value==null)
            throw new IllegalArgumentException("factory cannot be null");

        factory=value;
    }

    public LogLikelihoodAnalysisOptions(){
    }
}
