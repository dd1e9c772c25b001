/*
 * Exposes query results to function expressions: means, variances and table values of computed
 * query distributions, the log-likelihood, and the results of function variables already
 * evaluated. The constructor indexes every enabled query distribution that has no tail variables,
 * first by time and then by variable proxy. Each list is sorted so that its first entry has the
 * fewest variables. The lookup methods resolve a proxy and an optional time through that index and
 * read the first distribution; a missing time or proxy raises IllegalArgumentException. A
 * function's result must be stored through setFunctionValue before an expression asks for it
 * through FunctionValue.
 */
package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.ExpressionException;
import com.selreto.State;
import com.selreto.StateContext;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@ExpressionTypePresent
final class FunctionExpressionContext implements IExpressionContext {
	
	private QueryOutput output;
	private ProxyIndex proxies;
	/**
	 * Results of function variables, keyed by variable; filled by setFunctionValue and read by
	 * FunctionValue.
	 */
	private Map<Variable, Object> functionValues = new HashMap<>();
	
	/**
	 * Index from time to proxy to the query distributions that contain that variable; variables
	 * with no time are filed under time 0, so untimed lookups and time-0 lookups share one bucket.
	 */
	private Map<Integer, Map<VariableProxy, List<QueryDistribution>>> distributionsByTime = new HashMap<>();

	FunctionExpressionContext(Inference inference, QueryOptions options, QueryOutput output, ProxyIndex proxies) {
		inference.getNetwork();
		
		this.output = output;
		this.proxies = proxies;
		
		// Each usable distribution is added once under every variable it contains, so a
		// distribution over A and B appears in the lists of both A and B.
		for (QueryDistribution queryDistribution : inference.getQueryDistributions()) {
			
			if (isUsable(queryDistribution)) {
				
				for (VariableContext variableContext : queryDistribution.getDistribution().getSortedVariables()) {
					
					VariableProxy proxy = proxies.getProxy(variableContext.getVariable());

					Integer time = variableContext.getTime();
					if (time == null) {
						time = 0;
					}
					Map<VariableProxy, List<QueryDistribution>> distributionsByProxy = distributionsByTime.get(time);
					if (distributionsByProxy == null) {
						distributionsByProxy = new HashMap<>();
						distributionsByTime.put(time, distributionsByProxy);
					}
					List<QueryDistribution> distributions = distributionsByProxy.get(proxy);
					if (distributions == null) {
						distributions = new ArrayList<>();
						distributionsByProxy.put(proxy, distributions);
					}
					distributions.add(queryDistribution);
				}

			}
		}
		
		for (Map.Entry<Integer, Map<VariableProxy, List<QueryDistribution>>> timeEntry : distributionsByTime.entrySet()) {
			for (Map.Entry<VariableProxy, List<QueryDistribution>> kvp : timeEntry.getValue().entrySet()) {
				// Sorted by ascending variable count, so get(0) in the lookup methods returns the
				// smallest distribution that holds the variable; for example P(A), with one
				// variable, sorts ahead of P(A,B), with two.
				kvp.getValue().sort((QueryDistribution x, QueryDistribution y) -> Integer.valueOf(x.getDistribution().getSortedVariables().size()).compareTo(Integer.valueOf(y.getDistribution().getSortedVariables().size())));
			}
		}
	}
	
    @Override
    @ExpressionMemberPresent
    public final VariableProxy Variable(String name, boolean throwIfNotFound) {
    	return proxies.findVariableProxy(name, throwIfNotFound);
    }
    @Override
    @ExpressionMemberPresent
    public final NodeProxy Node(String name, boolean throwIfNotFound) {
    	return proxies.findNodeProxy(name, throwIfNotFound);
    }	
	
	
	/**
	 * A distribution is left out of the index when it is disabled or when any of its variables is
	 * marked as a tail.
	 */
	private static boolean isUsable(QueryDistribution queryDistribution) {
		if (!queryDistribution.getIsEnabled()) {
			return false;
		}
		for (VariableContext variableContext : queryDistribution.getDistribution().getSortedVariables()) {
			if (variableContext.isTail()) {
				return false;
			}
		}
		return true;
	}

    @ExpressionMemberPresent
    public final double Mean(VariableProxy variableProxy) {
    	Variable variable = proxies.getVariable(variableProxy);
    	// The untimed lookup reads the time-0 bucket; getDistributions throws if nothing there
    	// contains the variable.
    	List<QueryDistribution> queryDistributions = getDistributions(variableProxy, null, distributionsByTime);
    	CLGaussian gaussian = getGaussian(variableProxy, queryDistributions);
        return gaussian.getMean(variable);
    }

    @ExpressionMemberPresent
	public final double Mean(VariableProxy variableProxy, int time)  {
    	Variable variable = proxies.getVariable(variableProxy);
    	List<QueryDistribution> queryDistributions = getDistributions(variableProxy, Integer.valueOf(time), distributionsByTime);
    	CLGaussian gaussian = getGaussian(variableProxy, queryDistributions);
        return gaussian.getMean(variable, Integer.valueOf(time));
    }

    @ExpressionMemberPresent
    public final double Variance(VariableProxy variableProxy) {
    	Variable variable = proxies.getVariable(variableProxy);
    	List<QueryDistribution> queryDistributions = getDistributions(variableProxy, null, distributionsByTime);
    	CLGaussian gaussian = getGaussian(variableProxy, queryDistributions);
        return gaussian.getVariance(variable);
    }

    @ExpressionMemberPresent
    public final double Variance(VariableProxy variableProxy, int time) {
    	Variable variable = proxies.getVariable(variableProxy);
    	List<QueryDistribution> queryDistributions = getDistributions(variableProxy, Integer.valueOf(time), distributionsByTime);
    	CLGaussian gaussian = getGaussian(variableProxy, queryDistributions);
        return gaussian.getVariance(variable, Integer.valueOf(time));
    }

    @ExpressionMemberPresent
    public final double TableValue(StateProxy state) {
    	
    	// Reads the one-state entry of the first, smallest distribution that holds the variable,
    	// taking the state by its index in the variable's state list.
    	List<QueryDistribution> queryDistributions = getDistributions(state.Variable, null, distributionsByTime);

    	Variable variable = proxies.getVariable(state.Variable);
    	State stateValue = variable.getStates().get(state.Index);
    	
    	return queryDistributions.get(0).getDistribution().getTable().get(new State[] { stateValue });
    	
    }

    @ExpressionMemberPresent
	public final double TableValue(StateProxy state, int time) {
    	
    	List<QueryDistribution> queryDistributions = getDistributions(state.Variable, Integer.valueOf(time), distributionsByTime);
    	
    	Variable variable = proxies.getVariable(state.Variable);
    	State stateValue = variable.getStates().get(state.Index);
    	
    	// The timed form keys the table with a StateContext that pairs the state with the time,
    	// instead of a bare State.
    	return queryDistributions.get(0).getDistribution().getTable().get(new StateContext[] { new StateContext(stateValue, time) });
    }
	
	/**
	 * Takes the first, smallest distribution and requires it to be a CLGaussian; otherwise it
	 * throws IllegalStateException naming the variable.
	 */
	private static CLGaussian getGaussian(VariableProxy proxy, List<QueryDistribution> queryDistributions) {
		QueryDistribution queryDistribution = queryDistributions.get(0);
		CLGaussian gaussian = queryDistribution.getDistribution() instanceof CLGaussian ? (CLGaussian)queryDistribution.getDistribution() : null;
		
		if (gaussian == null) {
			throw new IllegalStateException("Query distribution found for variable [" + proxy.Name + "] is not a CLGaussian.");
		}		
		return gaussian;
	}

	/**
	 * A null time means untimed and is looked up as 0, but it is passed on unchanged so that the
	 * error message leaves out the time.
	 */
	private static List<QueryDistribution> getDistributions(VariableProxy proxy, Integer time, Map<Integer, Map<VariableProxy, List<QueryDistribution>>> distributionsByTime) {
		
		Integer lookupTime = time;
		if (time == null) {
			lookupTime = 0;
		}
		
		Map<VariableProxy,List<QueryDistribution>> distributionsByProxy = distributionsByTime.get(lookupTime);
		if (distributionsByProxy == null) {
			// throwMissingQuery always throws, so execution never reaches the next lookup with a
			// null map.
			throwMissingQuery(proxy, time);
		}
		
		List<QueryDistribution> result = distributionsByProxy.get(proxy);
		if (result == null) {
			throwMissingQuery(proxy, time);
		}
		return result;
	}

	private static void throwMissingQuery(VariableProxy proxy, Integer time) {
		String message = "No queries have been computed that contain variable [" + proxy.Name + "]";
		if (time != null) {
			message += " at time [" + time + "]";
		}
		message += ".";
		throw new IllegalArgumentException(message);
	}
	
    @ExpressionMemberPresent
    public final double LogLikelihood() {
    	// A null log-likelihood on the output is reported as an ExpressionException rather than
    	// returned.
    	if (output.getLogLikelihood() != null) {
    		return output.getLogLikelihood();
    	}
    	throw new ExpressionException("Log-likelihood option has not been set, so function expression cannot retrieve the log-likelihood.");
	}
    
    @ExpressionMemberPresent
    public final Object FunctionValue(VariableProxy proxy) {
    	
    	Variable variable = proxies.getVariable(proxy);
    	
    	// Uses containsKey rather than a null check, so a function whose stored result is null
    	// still counts as calculated.
    	if (!functionValues.containsKey(variable)) {
    		throw new ExpressionException("The result of function [" + proxy.Name + "] is being requested in an expression, but has not been calculated yet. You can add a link from [" + proxy.Name + "] to ensure it is calculated first.");
    	}
    	
    	return functionValues.get(variable);
    }
    
    final void setFunctionValue(Variable variable, Object value) {
    	// Results may be stored only for variables of kind FUNCTION; any other variable raises
    	// IllegalStateException.
    	if (variable.getKind()!=VariableKind.FUNCTION) {
    		throw new IllegalStateException("Variable does not have kind [" + VariableKind.FUNCTION + "]");
    	}
    	functionValues.put(variable, value);
    }
}
