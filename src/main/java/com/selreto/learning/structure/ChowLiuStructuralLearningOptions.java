package com.selreto.learning.structure;

import com.selreto.Cancellation;
import com.selreto.DefaultCancellation;
import com.selreto.Node;

/**
 * Chow-Liu structural learning options.
 */
public final class ChowLiuStructuralLearningOptions implements StructuralLearningOptions {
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
	 * Sets an object that can be used to cancel structural learning prematurely.
	 * <p>
     * See {@link com.selreto.learning.structure.StructuralLearningOptions#setCancellation(Cancellation)} for overridden documentation.
	 * @param value Cancellation instance.
	 * @exception NullPointerException value is null.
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
	private Cancellation cancellation=new DefaultCancellation();

    /**
     * Returns use defined link constraints. These are links that are allowed, disallowed or forced.
     * <p>
     * See {@link com.selreto.learning.structure.StructuralLearningOptions#getLinkConstraints()} for overridden documentation.
     */
    @Override
    public LinkConstraintCollection getLinkConstraints(){
        return this.linkConstraints;
    }
    private LinkConstraintCollection linkConstraints=new LinkConstraintCollection();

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
     * Returns the optional root node of the tree, or null.
     *
     */
    public Node getRoot(){
        return this.root;
    }
    /**
     * See {@link com.selreto.learning.structure.ChowLiuStructuralLearningOptions#getRoot()} for documentation.
     */
    public void setRoot(Node value){
        if(this.root==value){
            return;
        }
        this.root=value;
    }
    private Node root=null;

    /**
     * Specifies the maximum number of rows to be processed at any one time.
     *
     */
    public long getMaximumBatchSize(){
        return this.maximumBatchSize;
    }
    public void setMaximumBatchSize(long value){
        if(value<1){
            throw new IllegalArgumentException("Batch size cannot be less than 1.");
        }
        if(this.maximumBatchSize==value){
            return;
        }
        this.maximumBatchSize=value;
    }
    private long maximumBatchSize=100*1000;

    private Double minimumWeight =null;
}
