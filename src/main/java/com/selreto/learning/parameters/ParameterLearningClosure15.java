/*
 * Wraps one call to ParameterLearning.runLearning as a Callable, so it can be submitted wherever a
 * Callable is accepted. The constructor captures every argument and starts the working context at
 * the initial context. call passes the captured objects straight through. The time-series mode is
 * read from the options only when call runs, not at construction. Because call returns null, any
 * outcome must come through the objects it was given or as a thrown exception.
 */
package com.selreto.learning.parameters;

import com.selreto.Cancellation;
import com.selreto.Stop;
import com.selreto.data.EvidenceReader;

import java.util.concurrent.Callable;

final class ParameterLearningClosure15 implements Callable {
	
	    ParameterLearningClosure15(
	    		ParameterLearningContext initialContext,
	    		LearningStatistics statistics,
	    		EvidenceReader reader,
	    		Cancellation cancel,
	    		Stop stop,
	    		DistributionSpecifications specifications,
	    		ParameterAccumulator2 accumulator,
	    		Object monitor,
	    		ParameterLearningOptions options,
	    		boolean hasTerminalNodes,
	    		StopFlag stopFlag) {
	    		    	
	    	this.initialContext = initialContext;
	    	this.statistics = statistics;
	    	this.reader = reader;
	    	this.cancellation = cancel;
	    	this.stop = stop;
	    	this.specifications = specifications;
	    	this.accumulator = accumulator;
	    	this.monitor = monitor;
	    	this.options = options;
	    	this.hasTerminalNodes = hasTerminalNodes;
	    	this.stopFlag = stopFlag;
	        
	        // context and initialContext start as the same object; only context is passed on to
	        // runLearning.
	        this.context = this.initialContext;
	    }
	    
	    private ParameterAccumulator2 accumulator;
	    private DistributionSpecifications specifications;
	    private ParameterLearningContext initialContext;
	    private ParameterLearningContext context;
	    private LearningStatistics statistics;
	    private EvidenceReader reader;
	    private Cancellation cancellation;
	    private Stop stop;
	    private Object monitor;
	    private ParameterLearningOptions options;
	    private boolean hasTerminalNodes;
	    private StopFlag stopFlag;
	    
	    @Override
	    public final Object call() throws Exception {    	    	
    	    		
	    	// Options are not passed whole; only the time-series mode is taken from them.
	    	ParameterLearning.runLearning(
	    			context,
	    			statistics,
	    			reader,
	    			cancellation,
	    			stop,
	    			specifications,
	    			accumulator,
	    			monitor,
	    			options.getTimeSeriesMode(),
	    			hasTerminalNodes,
	    			stopFlag);
    		
	    	return null;
			
		}
	    
	    
	}
