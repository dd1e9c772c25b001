package com.selreto.data;

import com.selreto.Variable;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;
import com.selreto.inference.EvidenceType;

/**
 * Helper functions used to count/aggregate data from an EvidenceReader.
 * This can be used pre-learning to calculate dirichlet priors.
 */
public final class DataCount {

    private DataCount() {
        
    }

    /**
     * Counts the number of cases in a data set for a particular evidence.
     * This can be used to determine the weight to apply to a dirichlet prior for a particular evidence.
     * In terms of the precision hyperparameter, the weight should be set to the precision hyperparameter value multiplied
     * by the weighted case count.
     * @param readerCommand An EvidenceReaderCommand that creates an EvidenceReader.
     * @param evidence An Evidence object specifying the evidence to count for.  Note, the values in this object are not counted, only the combination of evidence.
     * @return The weighted and unweighted counts of matching cases.
     */
    public static DataCountOutput count(EvidenceReaderCommand readerCommand, Evidence evidence) {
        if (readerCommand == null) {
            throw new NullPointerException("readerCommand");
        }
        if (evidence == null) {
            throw new NullPointerException("evidence");
        }
        Variable[] vars = new Variable[evidence.size()];

        Integer[] times = new Integer[vars.length];

        evidence.getVariables(vars);
        for (int i = 0; i < vars.length; i++) {
            Variable v = vars[i];
            times[i] = evidence.getMaxTime(v);
        }

        DefaultReadOptions readOptions = new DefaultReadOptions();
        DefaultEvidence caseEvidence = new DefaultEvidence(evidence.getNetwork());
        DataCountOutput output = new DataCountOutput();

        EvidenceReader reader = null;
        try {
            reader = readerCommand.executeReader();
            while (reader.read(caseEvidence, readOptions)) {
                boolean match = matchesAllTimes(evidence, vars, times, caseEvidence);
                if (match) {
                    output.setUnweightedCaseCount(output.getUnweightedCaseCount() + 1);
                    output.setWeightedCaseCount(output.getWeightedCaseCount() + caseEvidence.getWeight());
                }
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        return output;
    }

    private static boolean matchesAllTimes(Evidence evidence, Variable[] vars, Integer[] times, Evidence caseEvidence) {
        if (vars.length == 0) {
            // special case
            return true;
        }
        for (int i = 0; i < vars.length; i++) {
            Variable v = vars[i];
            Integer time = times[i];
            if (time != null) {
                int t = time;
                for (int t2 = 0; t2 <= t; t2++) {
                    if (!matchesAtTime(evidence, v, t2, caseEvidence)) {
                        return false;
                    }
                }
            } else {
                if (!matchesAtTime(evidence, v, null, caseEvidence)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean matchesAtTime(Evidence evidence, Variable v, Integer time, Evidence caseEvidence) {
        EvidenceType caseEvidenceType = caseEvidence.getEvidenceType(v, time);
        if (caseEvidenceType == EvidenceType.SOFT) {
            throw new UnsupportedOperationException("Soft/virtual evidence is supported on the static evidence, but not on the evidence reader.");
        }
        Double caseValue = caseEvidence.get(v, time);

        EvidenceType evidenceType = evidence.getEvidenceType(v, time);

        if (evidenceType == EvidenceType.HARD) {
            if (caseEvidenceType == EvidenceType.NONE) {
                return false;
            }
            double value = evidence.get(v, time);
            if (value != caseValue) {
                return false;
            }
            return true;
        } else if (evidenceType == EvidenceType.SOFT) {
            if (caseEvidenceType == EvidenceType.NONE) {
                return false;
            }

            // virtual evidence
            double[] virtualValues = new double[v.getStates().size()];
            evidence.getStates(v, virtualValues, time);

            double virtualValue = virtualValues[(int)(double)caseValue];

            if (virtualValue > 0) {
                return true;
            }
            return false;
        } else if (evidenceType == EvidenceType.NONE) {
            // no evidence
            return true;
        } else {
            throw new IllegalStateException();
        }
    }
}
