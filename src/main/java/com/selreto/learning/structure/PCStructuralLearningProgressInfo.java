package com.selreto.learning.structure;

/**
 * Represents progress information while PC structural learning is being performed. Can be used to monitor progress.
 */
public final class PCStructuralLearningProgressInfo implements StructuralLearningProgressInfo {
    private String message;

    /**
     * Returns a detailed description of the current progress.
     *
     * @return The message.
     */
    @Override
    public final String getMessage() {
        return this.message;
    }

    /**
     * Initializes a new instance of the PCStructuralLearningProgressInfo class
     */
    PCStructuralLearningProgressInfo(String message) {
        this.message = message;
    }
}
