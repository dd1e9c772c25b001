/*
 * Gathers the state one parameter-learning run needs: the network, the inference engine, its query
 * options and output, the query holders, a ParameterStatistics accumulator and one map per node.
 * The constructor links query cancellation to the learning options. It turns on log-likelihood
 * when it is either monitored or used for convergence. It also creates the accumulator, an empty
 * holder list and one empty map for each node in network order.
 */
package com.selreto.learning.parameters;

import com.selreto.Cancellation;
import com.selreto.Network;
import com.selreto.inference.Inference;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class ParameterLearningContext {
	
  /**
   * Reads the cancel flag from the learning options on every call, so a later change to the
   * options' cancellation is seen by running queries. Null options are rejected at construction,
   * and setting the flag through this adapter is unsupported.
   */
  static final class OptionsCancellation implements Cancellation {
	  
	  private ParameterLearningOptions options;

		public OptionsCancellation(ParameterLearningOptions parameterOptions) {
			if (parameterOptions == null) {
				throw new NullPointerException();
			}
			this.options = parameterOptions;
		}

		@Override
		public final boolean getCancel() {
			return this.options.getCancellation().getCancel();
		}

		@Override
		public final void setCancel(boolean value) {
			throw new UnsupportedOperationException();
		}
		
	}
	
	public Network network;
	public Inference engine;
	public QueryOutput queryOutput;
	public QueryOptions queryOptions;
	public List<QueryDistributionHolder> entries;
	public ParameterStatistics accumulator;
	public List<HashMap<Integer, ArrayList<ParameterGroupMap>>> nodeMaps;
	public Integer previousMaxTime;

	public ParameterLearningContext(Network network, LearningStatistics learningStatistics, Inference inference, QueryOptions queryOptions, QueryOutput queryOutput, ParameterLearningOptions options) {
		this.network = network;
		this.engine = inference;
		this.queryOptions = queryOptions;
		this.queryOutput = queryOutput;

		this.entries = new ArrayList<QueryDistributionHolder>();

		this.queryOptions.setCancellation(new OptionsCancellation(options));
		this.queryOptions.setLogLikelihood(options.getMonitorLogLikelihood() || options.getConvergenceMethod() == ConvergenceMethod.LOG_LIKELIHOOD);

		this.accumulator = new ParameterStatistics(network, learningStatistics);

		// nodeMaps is indexed by node position in getNodes(), with one empty map per node.
		this.nodeMaps = new ArrayList<HashMap<Integer, ArrayList<ParameterGroupMap>>>(network.getNodes().size());

		for(int i=0;i<network.getNodes().size();i++) {
			this.nodeMaps.add(new HashMap<Integer, ArrayList<ParameterGroupMap>>());
		}

	}

}
