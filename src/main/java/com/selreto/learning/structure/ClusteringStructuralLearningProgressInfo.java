package com.selreto.learning.structure;

/**
 * Clustering structural progress information.
 *
 */
public final class ClusteringStructuralLearningProgressInfo implements StructuralLearningProgressInfo {
    /**
     * Returns the message to report to the user.
     * <p>
     * See {@link com.selreto.learning.structure.StructuralLearningProgressInfo#getMessage} for overridden documentation.
     */
    @Override
    public String getMessage() {
        return this.message;
    }
    private String message;


    ClusteringStructuralLearningProgressInfo(String message){
        this.message=message;
    }

}
