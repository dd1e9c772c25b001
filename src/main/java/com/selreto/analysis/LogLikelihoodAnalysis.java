/*
 * Measures how the log-likelihood of a network's evidence changes when chosen hard-evidence
 * variables are set or cleared. calculateStreamed checks its inputs and builds an inference engine
 * from the options' factory. It queries once with all analysed evidence set and once with it
 * cleared, then re-queries for each combination of indexes and hands each result to a callback.
 * calculate wraps it by buffering those results into a list returned with the two baseline values.
 */
package com.selreto.analysis;

import com.selreto.Network;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.inference.Evidence;
import com.selreto.inference.EvidenceType;
import com.selreto.inference.EvidenceTypes;
import com.selreto.inference.InconsistentEvidenceException;
import com.selreto.inference.Inference;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class LogLikelihoodAnalysis {

    private LogLikelihoodAnalysis() {
    }

    /**
     * Returns the items in the order the callback received them, together with the baseline;
     * calculateStreamed avoids holding all items in memory.
     */
    public static LogLikelihoodAnalysisOutput calculate(
            Network network,
            Evidence evidence,
            List<Variable> evidenceToAnalyse,
            LogLikelihoodAnalysisOptions options) throws InconsistentEvidenceException {

        final List<LogLikelihoodAnalysisOutputItem> list = new ArrayList<>();

        LogLikelihoodAnalysisBaselineOutput output = calculateStreamed(
                network,
                evidence,
                evidenceToAnalyse,
                new LogLikelihoodAnalysisAction() {
                    public void execute(LogLikelihoodAnalysisOutputItem item) {
                        list.add(item);
                    }
                },
                options);

        return new LogLikelihoodAnalysisOutput(list, output);
    }

    public static LogLikelihoodAnalysisBaselineOutput calculateStreamed(
            Network network,
            Evidence evidence,
            List<Variable> evidenceToAnalyse,
            LogLikelihoodAnalysisAction outputItem,
            LogLikelihoodAnalysisOptions options) throws InconsistentEvidenceException {

        if (network == null)
            throw new NullPointerException("network");

        if (evidence == null)
            throw new NullPointerException("evidence");

        // This is a reference comparison, so the evidence must belong to this very network
        // instance, since it is copied into an engine created for that network.
        if (evidence.getNetwork() != network)
            throw new IllegalArgumentException("evidence does not refer to the same network");

        if (evidenceToAnalyse == null)
            throw new NullPointerException("evidenceToAnalyse");

        if (options == null)
            throw new NullPointerException("options");

        if (outputItem == null)
            throw new NullPointerException("outputItem");

        // Every analysed variable is checked before any query runs, so a bad entry fails here
        // rather than partway through the queries.
        for (Variable variable : evidenceToAnalyse) {
            if (variable.getNode().getTemporalType() != TemporalType.CONTEMPORAL) {
                throw new UnsupportedOperationException("Not supported for temporal evidence");
            }

            if (evidence.getEvidenceType(variable) != EvidenceType.HARD) {
                throw new IllegalArgumentException("All evidence variables to be analyzed must have hard evidence");
            }
        }

        // One engine and one output object serve every query, so the engine's evidence is state
        // shared and changed between queries.
        final Inference inference = options.getFactory().createInferenceEngine(network);
        final QueryOptions queryOptions = options.getFactory().createQueryOptions();
        final QueryOutput output = options.getFactory().createQueryOutput();

        queryOptions.setLogLikelihood(true);

        // When kept, all evidence is copied, so non-analysed evidence stays in force for every
        // later query; otherwise only the analysed variables are set, keeping their intervention
        // types.
        if (options.getKeepEvidenceNotAnalyzed()) {
            inference.getEvidence().copy(evidence);
        }
        else {
            for (Variable variable : evidenceToAnalyse) {
                EvidenceTypes evidenceTypes = evidence.getEvidenceTypes(variable);

                inference.getEvidence().set(
                        variable,
                        evidence.get(variable),
                        null,
                        evidenceTypes.getInterventionType());

            }
        }

        // Must run before the clearing loop below, since it reads the all-set log-likelihood.
        inference.query(queryOptions, output);

        double logLikelihoodAll = output.getLogLikelihood();

        for (Variable variable : evidenceToAnalyse) {
            inference.getEvidence().clear(variable);
        }

        // Any kept non-analysed evidence is still set for this baseline.
        inference.query(queryOptions, output);

        double logLikelihoodNone = output.getLogLikelihood();

        // Subset size is capped at one less than the number of analysed variables, so with three
        // variables and the default maximum of 1, min(1, 2) = 1.
        InformationMeasures.forEachCombination(
                evidenceToAnalyse.size(),
                Math.min(options.getMaxEvidenceSubsetSize(),evidenceToAnalyse.size()-1),
                new Callback<int[]>() {

                    @Override
                    public void accept(int[] indexes) {

                        Set<Integer> set = new HashSet<>();
                        for (int i : indexes) {
                            set.add(i);
                        }

                        // KeepEvidenceNotAnalyzed means include others not selected for analysis

                        for (int i = 0; i < evidenceToAnalyse.size(); i++) {

                            Variable variable = evidenceToAnalyse.get(i);

                            // Each pass sets or clears every analysed variable, so evidence from
                            // the previous combination never carries over.
                            boolean included = set.contains(i);

                            // With EXCLUDE the chosen indexes are the ones removed; for indexes
                            // {0} of three variables, variables 1 and 2 are set and 0 is cleared.
                            if (options.getSubsetMethod() == LogLikelihoodAnalysisSubsetMethod.EXCLUDE) {
                                included = !included;
                            }

                            if (included) {
                                EvidenceTypes evidenceTypes = evidence.getEvidenceTypes(variable);

                                inference.getEvidence().set(
                                        variable,
                                        evidence.get(variable),
                                        null,
                                        evidenceTypes.getInterventionType());
                            }
                            else {
                                inference.getEvidence().clear(variable);
                            }
                        }

                        // The callback cannot throw the checked exception, so inconsistent
                        // evidence escapes wrapped in a RuntimeException and ends the enumeration.
                        try {
                            inference.query(queryOptions, output);
                        } catch (InconsistentEvidenceException e) {
                            throw new RuntimeException(e);
                        }

                        double logLikelihood = output.getLogLikelihood();

                        // Flags follow evidenceToAnalyse order and mark the variables actually set
                        // for this query, under either subset method.
                        List<Boolean> evidenceFlags = new ArrayList<Boolean>(evidenceToAnalyse.size());

                        for (int i = 0; i < evidenceToAnalyse.size(); i++) {
                            boolean included = set.contains(i);

                            if (options.getSubsetMethod() == LogLikelihoodAnalysisSubsetMethod.EXCLUDE) {
                                included = !included;
                            }
                            evidenceFlags.add(included);
                        }

                        LogLikelihoodAnalysisOutputItem item = new LogLikelihoodAnalysisOutputItem(evidenceFlags, logLikelihood);

                        outputItem.execute(item);
                    }
                });

        return new LogLikelihoodAnalysisBaselineOutput(logLikelihoodNone,logLikelihoodAll);
    }
}
