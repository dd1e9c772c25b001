package com.selreto.learning.structure;

/**
 * Chow-Liu structural progress information.
 */
public final class ChowLiuStructuralLearningProgressInfo implements StructuralLearningProgressInfo {
    /**
     * See {@link com.selreto.learning.structure.StructuralLearningProgressInfo#getMessage} for overridden documentation.
     */
    @Override
    public String getMessage() {
        return this.message;
    }
    private String message;


    ChowLiuStructuralLearningProgressInfo(String message){
        this.message=message;
    }

}
