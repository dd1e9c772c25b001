/*
 * Holds two unrelated jobs. Static helpers rebuild query distributions and evidence over a new set
 * of variables, looking each old variable up in m to find its counterpart. Instances record marks
 * on unordered pairs of indices in one packed boolean array. The copy helpers pair entries by
 * position, so collections passed together must line up index for index.
 * copyDistributionCollection builds fresh distributions from variable contexts only, while
 * copyDistributions moves values and query results into distributions that already exist.
 */
package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.Table;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableValueType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class AdjacencyMatrix {

	private int size;
	private int[] rowOffsets;
	private boolean[] marked;

    /**
     * Walks dists by position and takes the copyFrom entry at the same index, so copyFrom must
     * hold at least dists.size() entries; both calls to EvidenceScope receive the copyFrom side
     * first.
     */
    public static void copyDistributions(QueryDistributionCollection dists, QueryDistributionCollection copyFrom, Map<Variable,Variable> m)
    {
        for (int i = 0; i < dists.size(); i++) {
            QueryDistribution dist = dists.get(i);
            Distribution oldDist = dist.getDistribution();
            QueryDistribution copyDist = copyFrom.get(i);
            Distribution newDist = copyDist.getDistribution();
            EvidenceScope.copyDistributionValues(newDist, oldDist, m);
            EvidenceScope.copyQueryResults(copyDist, dist);
        }
    }

    public static void copyEvidence(Evidence oldEvidence, Evidence newEvidence, Map<Variable,Variable> m)
    {
        // Clearing first means newEvidence holds only what is copied below.
        newEvidence.clear();
        Variable[] oldVariables = new Variable[oldEvidence.size()];
        if (oldVariables.length > 0) {
            oldEvidence.getVariables(oldVariables);
            for (int j = 0; j < oldVariables.length; j++) {
                Variable oldVariable = oldVariables[j];
                Variable newVariable = m.get(oldVariable);
                // Temporal variables carry evidence per time step, so every step from 0 through
                // getMaxTime is copied; a step without evidence is skipped, any other type throws.
                if (oldVariable.getNode().getTemporalType() == TemporalType.TEMPORAL) {
                    int maxTime = oldEvidence.getMaxTime(oldVariable);
                    for (int time = 0; time <= maxTime; time++) {
                        EvidenceTypes types = oldEvidence.getEvidenceTypes(oldVariable, time);
                        switch (types.getEvidenceType()) {
                            case HARD:
                                newEvidence.set(newVariable, oldEvidence.get(oldVariable, time), time, types.getInterventionType());
                                break;
                            case SOFT:
                                // Soft evidence is one value per state, so the buffer is sized to
                                // the variable's state count and filled by getStates.
                                double[] soft = new double[oldVariable.getStates().size()];
                                oldEvidence.getStates(oldVariable, soft, time);
                                newEvidence.setStates(newVariable, soft, time);
                                break;
                            case NONE:
                                break;
                            default:
                                throw new IllegalStateException();
                        }
                    }
                }
                else {
                    EvidenceTypes types = oldEvidence.getEvidenceTypes(oldVariable);
                    switch (types.getEvidenceType()) {
                        case HARD:
                            // Non-temporal hard evidence is set with a null time and keeps its
                            // intervention type.
                            newEvidence.set(newVariable, oldEvidence.get(oldVariable), null, types.getInterventionType());
                            break;
                        case SOFT:
                            double[] soft = new double[oldVariable.getStates().size()];
                            oldEvidence.getStates(oldVariable, soft);
                            newEvidence.setStates(newVariable, soft);
                            break;
                        default:
                            throw new IllegalStateException();
                    }
                }
            }
        }
    }

    public static QueryDistribution copyQueryDistribution(QueryDistribution dist, Map<Variable,Variable> m)
    {
        boolean isCG = false;
        // recreate the context
        List<VariableContext> vcs = new ArrayList<VariableContext>();
        Distribution oldDist = dist.getDistribution();
        for (int i = 0; i < oldDist.getSortedVariables().size(); i++) {
            VariableContext vc = oldDist.getSortedVariables().get(i);
            // One continuous variable is enough to make the copy a CLGaussian; otherwise it is a
            // Table.
            if (vc.getVariable().getValueType() == VariableValueType.CONTINUOUS) {
                isCG = true;
            }
            // Each context keeps its time and head/tail position but points at the mapped
            // variable, so the new distribution has the same layout over the new variables.
            vcs.add(new VariableContext(m.get(vc.getVariable()), vc.getTime(), vc.getHeadTail()));
        }

        Distribution newDist;
        if (isCG) {
            newDist = new CLGaussian(vcs);
        }
        else {
            newDist = new Table(vcs);
        }
        // Only the enabled flag, query log-likelihood and comparison are carried over; the
        // distribution's values are not copied by this method.
        QueryDistribution newQueryDist = new QueryDistribution(newDist, dist.getIsEnabled());
        newQueryDist.setQueryLogLikelihood(dist.getQueryLogLikelihood());
        newQueryDist.setComparison(dist.getComparison());
        return newQueryDist;

    }
    
    public static void copyDistributionCollection(QueryDistributionCollection oldDists, QueryDistributionCollection newDists, Map<Variable,Variable> m)
    {
        // Clearing first leaves newDists with one entry per oldDists entry in the same order, the
        // pairing that copyDistributions reads by index.
        newDists.clear();

        for (int i = 0; i < oldDists.size(); i++) {
            QueryDistribution dist = oldDists.get(i);
            newDists.add(AdjacencyMatrix.copyQueryDistribution(dist, m));
        }
    }

	/**
	 * Allocates one slot per unordered pair of distinct indices below size; with size 4,
	 * index(3,3)+1 = 12+3-10+1 = 6 slots and rowOffsets = {-1, 1, 2, 2}.
	 */
	AdjacencyMatrix(int size) {
		this.size = size;
		marked = new boolean[index(size - 1, size - 1) + 1];
		rowOffsets = new int[size];
		for (int row = 0; row < size; row++) {
			rowOffsets[row] = index(row, 0);
		}
	}

	// Offset into the packed upper triangle of the matrix.
	private int index(int row, int column) {
		// With size 4, (0,1) gives 0+1-1 = 0, (1,2) gives 4+2-3 = 3 and (2,3) gives 8+3-6 = 5, so
		// pairs fill slots 0 to 5 row by row.
		return (((size * row) + column) - ((((row + 1) * (row + 2)) / 2)));
	}

    public boolean isConnected(int u, int v)
    {
        // The smaller index picks the row and the larger the column, so (u,v) and (v,u) read the
        // same slot; with size 4, isConnected(3,1) reads marked[3 + rowOffsets[1]] = marked[4].
        if (u < v) {
            return marked[v + rowOffsets[u]];
        }
        return marked[u + rowOffsets[v]];
    }

    /**
     * Sets the slot shared by (u,v) and (v,u); this class never clears a mark.
     */
    public void setConnected(int u, int v, boolean dummy)
    {
        if (u < v) {
            marked[v + rowOffsets[u]] = true;
        }
        else {
            marked[u + rowOffsets[v]] = true;
        }
    }
}
