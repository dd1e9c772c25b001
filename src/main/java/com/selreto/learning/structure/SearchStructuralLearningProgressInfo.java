package com.selreto.learning.structure;

/**
 * Represents progress information while search based structural learning is being performed. Can be used to monitor progress.
 */
public final class SearchStructuralLearningProgressInfo implements StructuralLearningProgressInfo {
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
     * Initializes a new instance of the SearchStructuralLearningProgressInfo class.
     */
    SearchStructuralLearningProgressInfo(String message) {
        this.message = message;
    }
}
