package com.selreto.learning.structure;

/**
 * Feature selection options.
 *
 */
public final class FeatureSelectionOptions {

    /**
     * Whether the mutual information between the two variables is computed.
     *
     */
    public boolean getMutualInformation(){
        return this.mutualInformation;
    }
    public void setMutualInformation(boolean value){
        if(this.mutualInformation==value){
            return;
        }
        this.mutualInformation=value;
    }
    private boolean mutualInformation=true;

    /**
     * The maximum temporal order to test for temporal features.
     *
     */
    int getMaximumTemporalOrder(){
        return this.maximumTemporalOrder;
    }
    private int maximumTemporalOrder=5;

}
