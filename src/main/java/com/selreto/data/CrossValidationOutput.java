package com.selreto.data;

/**
 * This represents a single outer fold in a cross validation.
 * It contains the training and test partitions.
 */
public final class CrossValidationOutput {
    
    CrossValidationOutput(int partition, DataPartitioning trainingPartitioning, DataPartitioning testPartitioning) {
        this.partition = partition;
        this.trainingPartitioning = trainingPartitioning;
        this.testPartitioning = testPartitioning;
    }
    
    private int partition;
    private DataPartitioning trainingPartitioning;
    private DataPartitioning testPartitioning;

    /**
     * The partition index (counting from zero)
     */
    public final int getPartition() {
        return partition;
    }

    /**
     * The training partitioning.
     * This contains all the data in the k-1 partitions not corresponding to the test partition.
     */
    public final DataPartitioning getTrainingPartioning() {
            return trainingPartitioning;
        }

    /**
     * The test partitioning.
     * This contains all the data in the test partition.
     */
    public final DataPartitioning getTestPartitioning() {
        return testPartitioning;
    }
}
