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
	    	
	    	IndexSet dispatchIndexSet,    	
	    	int predictionIndex,
	    	GaussianSufficientStatistics[] sufficientStatistics,
	    	double[] minVariances){
	
	    	this.ptable = ptable;
	    	this.event = event;
	    	this.evidence = evidence;
	    	this.clg = clg;
	    	
	    	this.pSpec = pSpec;
	    	this.dispatchIndexSet = dispatchIndexSet;
	    	this.predictionIndex = predictionIndex;
	    	this.sufficientStatistics = sufficientStatistics;
	    	this.minVariances = minVariances; 
	        
	    }
    
	    private Table ptable;
	    private Table event;
	    
	    private Evidence evidence;
	    private CLGaussian clg;
	    private ParameterSpec pSpec;
	    private IndexSet dispatchIndexSet;
	    
	    private int predictionIndex;
	    private GaussianSufficientStatistics[] sufficientStatistics;    	    
	    private double[] minVariances;
	    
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
    				
    				CLGaussian pt_distribution; 
    				// The query distribution is inspected on every accepted item rather than once
    				// at construction.
    				if(this.pSpec.getQuery().getDistribution().getDistribution() instanceof CLGaussian) {
    					pt_distribution = (CLGaussian)this.pSpec.getQuery().getDistribution().getDistribution();
    				} else {
    					pt_distribution = null;
    				}
    				
    				ParameterLearning.accumulateGaussian(this.evidence, this.dispatchIndexSet, this.predictionIndex, this.sufficientStatistics, this.minVariances, this.clg, key, targetIndex, tvalue, pt_distribution);
    			}
    			
    		}
	    
    }
}
