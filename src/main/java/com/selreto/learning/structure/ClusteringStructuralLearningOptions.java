package com.selreto.learning.structure;

import com.selreto.Cancellation;
import com.selreto.DefaultCancellation;
import com.selreto.inference.InferenceFactory;
import com.selreto.inference.RelevanceTreeInferenceFactory;

/**
 * Clustering structural learning options.
 */
public final class ClusteringStructuralLearningOptions implements StructuralLearningOptions {
    /**
     * Returns an object that can be used to detect whether a cancellation has been requested.
     * <p>
     * See {@link com.selreto.learning.structure.StructuralLearningOptions#getCancellation()} for overridden documentation.
     */
    @Override
    public Cancellation getCancellation(){
        return this.cancellation;
    }
    /**
     * See {@link com.selreto.learning.structure.StructuralLearningOptions#setCancellation(Cancellation)} for overridden documentation.
     */
    @Override
    public void setCancellation(Cancellation value){
        if(this.cancellation==value){
            return;
        }
        if(value==null){
            throw new NullPointerException("value");
        }
        this.cancellation=value;
    }
    private Cancellation cancellation = new DefaultCancellation();

    /**
     * Get the inference factory used to create inference engine instances used for learning.
     * <p/>
     * Defaults to RelevanceTree inference.
     *
     */
    public InferenceFactory getInferenceFactory(){
        return this.inferenceFactory;
    }
    /**
     * Sets the inference factory used to create inference engine instances used for learning.
     * <p/>
     * Defaults to RelevanceTree inference.
     *
     * @param value the inference factory, which cannot be null.
     */
    public void setInferenceFactory(InferenceFactory value){
        if(this.inferenceFactory==null){
            if(value==null){
                return;
            }
        } else if(this.inferenceFactory.equals(value)){
            return;
        }
        if(value==null){
            throw new NullPointerException("value");
        }
        this.inferenceFactory=value;
    }
    private InferenceFactory inferenceFactory=new RelevanceTreeInferenceFactory();

    /**
     * The number of times to run clustering for each potential cluster size.
     *
     * @return Number of runs for each configuration, or null for the default of 1 run.
     */
    public Integer getRunsPerConfiguration(){
        return this.runsPerConfiguration;
    }
    public void setRunsPerConfiguration(Integer value){
        if(this.runsPerConfiguration ==null){
            if(value==null){
                return;
            }
        } else if (this.runsPerConfiguration.equals(value)) {
            return;
        }
        if(value!=null && value.intValue() <=0){
            throw new IllegalArgumentException("Value must be >= 1");
        }
        this.runsPerConfiguration=value;
    }
    private Integer runsPerConfiguration;


    /**
     * The name given to a new cluster variable.
     *
     */
    public String getClusterVariableName(){
        return this.clusterVariableName;
    }
    public void setClusterVariableName(String value){
        if(this.clusterVariableName ==null){
            if(value==null){
                return;
            }
        } else if(this.clusterVariableName.equals(value)){
            return;
        }
        this.clusterVariableName =value;
    }
    private String clusterVariableName="Cluster";

    /**
     * The number of parts used to compute the likelihood.
     *
     */
    public Integer getPartitions(){
        return this.partitions;
    }
    public void setPartitions(Integer value){
        if(this.partitions ==null){
            if(value==null){
                return;
            }
        } else if (this.partitions.equals(value)) {
            return;
        }
        if(value!=null && value.intValue() <2){
            throw new IllegalArgumentException("Value must be >= 2");
        }
        this.partitions =value;
    }
    private Integer partitions;


    /**
     * The maximum number of iterations.
     */
    public Integer getMaximumIterations(){
        return this.maximumIterations;
    }
    /**
     * See {@link com.selreto.learning.structure.ClusteringStructuralLearningOptions#getMaximumIterations()} for documentation.
     */
    public void setMaximumIterations(Integer value){
        if(this.maximumIterations ==null){
            if(value==null){
                return;
            }
        } else if (this.maximumIterations.equals(value)) {
            return;
        }
        if(value!=null && value.intValue() <=0){
            throw new IllegalArgumentException("Value must be >= 1");
        }
        this.maximumIterations =value;
    }
    private Integer maximumIterations;


    /**
     * Optional object that can be used to track progress of the structural learning algorithm.
     * <p>
     * See {@link com.selreto.learning.structure.StructuralLearningOptions#getProgress()} for overridden documentation.
     */
    @Override
    public StructuralLearningProgress getProgress(){
        return this.progress;
    }
    /**
     * Sets the optional object that can be used to track progress of the structural learning algorithm.
     * <p>
     * See {@link com.selreto.learning.structure.StructuralLearningOptions#setProgress(StructuralLearningProgress)} for overridden documentation.
     */
    @Override
    public void setProgress(StructuralLearningProgress value){
        if(this.progress==null){
            if(value==null){
                return;
            }
        } else if(this.progress.equals(value)){
            return;
        }
        this.progress=value;
    }
    private StructuralLearningProgress progress;

    /**
     * Use defined link constraints. These are links that are allowed, disallowed or forced.
     * <p>
     * See {@link com.selreto.learning.structure.StructuralLearningOptions#getLinkConstraints()} for overridden documentation.
     */
    @Override
    public LinkConstraintCollection getLinkConstraints(){
        return this.linkConstraints;
    }
    private LinkConstraintCollection linkConstraints = new LinkConstraintCollection();

    /**
     * The maximum number of clusters to test, or null.
     */
    public Integer getMaximumClusterCount(){
        return this.maximumClusterCount;
    }
    /**
     * See {@link com.selreto.learning.structure.ClusteringStructuralLearningOptions#getMaximumClusterCount()} for documentation.
     */
    public void setMaximumClusterCount(Integer value){
        if(this.maximumClusterCount ==null){
            if(value==null){
                return;
            }
        } else if(this.maximumClusterCount.equals(value)){
            return;
        }
        if(value!=null && value < 2){
            throw new IllegalArgumentException("Maximum clusters must be >= 2 or null");
        }
        this.maximumClusterCount =value;
    }
    private Integer maximumClusterCount = null;


    /**
     * If true, a single cluster will also be evaluated.
     *
     */
    public boolean getTestSingleCluster(){
        return this.testSingleCluster;
    }
    public void setTestSingleCluster(boolean value){
        if(this.testSingleCluster ==value){
            return;
        }
        this.testSingleCluster =value;
    }
    private boolean testSingleCluster = true;

}
