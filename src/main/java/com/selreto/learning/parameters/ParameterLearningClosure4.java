/*
 * Callback that adds one weighted case into an event table and, optionally, into Gaussian
 * sufficient statistics. accept receives an Integer index into ptable and an Integer index into
 * event. Only a positive ptable value counts, and it is added as value times evidence weight, so
 * 0.4 with weight 2 adds 0.8. When a CLGaussian is supplied, the same indices and value go to
 * ParameterLearning.accumulateGaussian. That call also receives the query's distribution, or null
 * when the distribution is not a CLGaussian.
 */
package com.selreto.learning.parameters;

import com.selreto.CLGaussian;
import com.selreto.Table;
import com.selreto.inference.Evidence;

final class ParameterLearningClosure4 implements ConfigurationCallback {

    ParameterLearningClosure4(

	    	Table ptable,
	    	Table event,
	    	Evidence evidence,
	    	CLGaussian clg,    	    	
	    	ParameterSpec pSpec,
	    	
	    	IndexSet indexes,    	
	    	int time,
	    	GaussianSufficientStatistics[] sufficientStatistics,
	    	double[] buffer){
	
	    	this.ptable = ptable;
	    	this.event = event;
	    	this.evidence = evidence;
	    	this.clg = clg;
	    	
	    	this.pSpec = pSpec;
	    	this.indexes = indexes;
	    	this.time = time;
	    	this.sufficientStatistics = sufficientStatistics;
	    	this.buffer = buffer; 
	        
	    }
    
	    private Table ptable;
	    private Table event;
	    
	    private Evidence evidence;
	    private CLGaussian clg;
	    private ParameterSpec pSpec;
	    private IndexSet indexes;
	    
	    private int time;
	    private GaussianSufficientStatistics[] sufficientStatistics;    	    
	    private double[] buffer;
	    
	    @Override
	    public final void accept(Object eItem, Object tItem) {
    		
	  		// Items that are not Integer throw ClassCastException on these casts.
	  		int key = (Integer)eItem;
    		int targetIndex = (Integer)tItem;
    		
    		double tvalue = ptable.get(key);
    		
    		// Zero or negative values skip both the table update and the Gaussian accumulation.
    		if (tvalue > 0) {
    			
    			event.set(targetIndex, event.get(targetIndex) + tvalue * this.evidence.getWeight());
    			
    			if(this.clg != null) {
    				
    				CLGaussian targetGaussian; 
    				// The query distribution is inspected on every accepted item rather than once
    				// at construction.
    				if(this.pSpec.getQuery().getDistribution().getDistribution() instanceof CLGaussian) {
    					targetGaussian = (CLGaussian)this.pSpec.getQuery().getDistribution().getDistribution();
    				} else {
    					targetGaussian = null;
    				}
    				
    				ParameterLearning.accumulateGaussian(this.evidence, this.indexes, this.time, this.sufficientStatistics, this.buffer, this.clg, key, targetIndex, tvalue, targetGaussian);
    			}
    			
    		}
	    
    }
}
