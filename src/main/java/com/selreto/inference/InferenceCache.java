/*
 * Answers queries whose distributions have tail variables by running head-only replacements on a
 * secondary inference engine and copying the results back. checkConsistency applies the
 * inconsistent-evidence mode to a query's output. queryWithSplit creates the engine from the
 * factory only once some enabled query has a tail variable, then rebuilds the engine's query list
 * on every call. It also copies the master's evidence, runs the query and maps each replacement's
 * result into its original through the tail distribution. It returns true only when at least one
 * query was split.
 */
package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.Table;
import com.selreto.VariableContext;
import com.selreto.VariableValueType;

import java.util.ArrayList;
import java.util.List;

class InferenceCache {
    
    private InferenceFactory factory;
    private Inference engine;
    
    /**
     * QUERY_OPTIMIZED never checks; ALL_EVIDENCE requires the log-likelihood to be both requested
     * and present and treats negative infinity as inconsistent evidence; any other mode throws
     * UnsupportedOperationException.
     */
    static void checkConsistency(
        QueryOptions options, QueryOutput output)
        throws InconsistentEvidenceException {
        
        switch (options.getInconsistentEvidenceMode()) {
            
            case QUERY_OPTIMIZED:
                // nothing to do
                return;
            case ALL_EVIDENCE:
                
                if (options.getLogLikelihood() == false) {
                    throw new IllegalArgumentException(
                        String.format("When %s = %s queryOptions.LogLikelihood must be set to true.", InconsistentEvidenceMode.class.toString(), InconsistentEvidenceMode.ALL_EVIDENCE));
                }
                if (output.getLogLikelihood() == null) {
                    throw new IllegalStateException("QueryOutput.LogLikelihood unexpectedly has no value");
                }
                // check is inconsistent
                if (EvidenceScope.isNegativeInfinity(output.getLogLikelihood())) {
                    throw new InconsistentEvidenceException();
                }
                break;
                
            default:
                throw new UnsupportedOperationException();
        }
    }    
    
    public InferenceCache(InferenceFactory factory) {
        
        this.factory = factory;
    }
    
    public boolean queryWithSplit(
        Inference master,
        QueryOptions options,
        QueryOutput output) 
        throws InconsistentEvidenceException
    {
        
        // The engine is created once and reused; before that, the scan stops at the first tail
        // variable in an enabled query and returns false if there is none.
        if (engine == null) {
            
            boolean found = false;
            
            // any of our queries have tail variables...
            
            for (QueryDistribution query : master.getQueryDistributions()) {

                if (query.getIsEnabled() == false) {
                    continue;
                }
                
                for (VariableContext vc : query.getDistribution().getSortedVariables()) {
                    
                    if (vc.getHeadTail() == HeadTail.TAIL) {
                        
                        found = true;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
            
            if (found == false) {
                
                return false;
            }
            
            // The engine is built for the master's network, and master evidence is copied into it
            // on every call before querying.
            engine = factory.createInferenceEngine(master.getNetwork());
        }
        
        // clear any queries
        
        engine.getQueryDistributions().clear();
        
        // queries with tail variables are replaced by a temporary query with all variables as head
        
        List<PostProcessor> splits = null;
        
        // Each enabled master query goes to the engine either unchanged or, when it has tail
        // variables, as its head-only replacement; disabled queries are left out.
        for (QueryDistribution qd : master.getQueryDistributions()) {
            
            if (qd.getIsEnabled() == false) {
                continue;
            }
            
            boolean isCL = false;
            
            // shared collects the tail variables; any continuous variable makes the head a
            // CLGaussian, and a continuous tail variable makes the tail one too.
            List<VariableContext> shared = new ArrayList<VariableContext>();
            boolean sharedContinuous = false;
            
            for (VariableContext vc : qd.getDistribution().getSortedVariables()) {
                
                boolean isContinuous = vc.getVariable().getValueType() == VariableValueType.CONTINUOUS;
                if (isContinuous) {
                    isCL = true;
                }
                
                if (vc.getHeadTail() == HeadTail.TAIL) {
                    shared.add(vc);
                    if (isContinuous) {
                        sharedContinuous = true;
                    }
                }
            }
            
            PostProcessor post = null;
            
            if (shared.size() == 0) { // ie no tail variables
                
                
            }
            else {
                
                Distribution head;
                Distribution tailer;
                
                // Both distributions mark every variable as HEAD; a discrete query with head A and
                // tail B gives a head Table over A and B and a tail Table over B.
                if (isCL) {
                    head = new CLGaussian(qd.getDistribution().getSortedVariables(), HeadTail.HEAD);
                }
                else {
                    head = new Table(qd.getDistribution().getSortedVariables(), HeadTail.HEAD);
                }
                
                if (sharedContinuous) {
                    tailer = new CLGaussian(shared, HeadTail.HEAD);
                }
                else {
                    tailer = new Table(shared, HeadTail.HEAD);
                }
                
                post = new PostProcessor();
                // The replacement takes over the original's enabled flag, log-likelihood settings
                // and comparison, so the engine computes the same extras for it.
                post.replacement = new QueryDistribution(head);
                post.replacement.setIsEnabled(qd.getIsEnabled());
                post.replacement.setLogLikelihood(qd.getLogLikelihood());
                post.replacement.setQueryLogLikelihood(qd.getQueryLogLikelihood());
                post.replacement.setComparison(qd.getComparison());
                post.original = qd;
                post.shared = tailer;
            }
            
            if (post != null) {
                
                if (splits == null) {
                    
                    splits = new ArrayList<PostProcessor>();
                    
                }
                splits.add(post);
                
                engine.getQueryDistributions().add(post.replacement);
            }
            else {
                
                engine.getQueryDistributions().add(qd);
            }
        }
        
        // Even once the engine exists, a call in which no enabled query has tail variables returns
        // false without querying.
        if (splits == null) {
            // no queries found
            
            return false;
        }
        
        // update evidence
        
        engine.getEvidence().copy(master.getEvidence());
        
        // query

        engine.query(options, output);
        
        // copy results to master
        
        for (PostProcessor post : splits) {
            
            // Unsplit queries were added to the engine as the master's own objects, so only split
            // ones need copying back.
            EvidenceScope.copyMarginalInto(post.replacement, post.shared, post.original);
        }
        
        return true;
        
    }
    
}
