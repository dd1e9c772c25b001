package com.selreto.learning.structure;

/**
 * Represents progress information while TAN structural learning is being performed. This can be used to monitor progress.
 */
public final class TANStructuralLearningProgressInfo implements StructuralLearningProgressInfo {
    private String message;

    /**
     * Returns a detailed description of the current progress.
     */
    @Override
    public final String getMessage() {
        return this.message;
    }

    /**
     * Initializes a new instance of the TANStructuralLearningProgressInfo class.
     */
    TANStructuralLearningProgressInfo(String message) {
        this.message = message;
    }
}
