/*
 * Reads evidence records one at a time and turns each into, for every variable group, one sparse
 * vector per active time step. Continuous variables are standardized with the group's means and
 * deviations and fill the first slots; each discrete variable then takes a one-hot block with one
 * slot per state. The constructor works out these slot layouts and whether a group has any
 * temporal variable. advance reads the next record into the shared evidence and rebuilds
 * parameters, which current returns until the next advance.
 */
package com.selreto.learning.parameters;

import com.selreto.Network;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.data.DefaultReadOptions;
import com.selreto.data.EvidenceReader;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;

import java.util.HashMap;
import java.util.Map;

final class EvidenceStatisticsReader implements ReadTask<DoubleVector[][]> {

    public EvidenceStatisticsReader(Network network, EvidenceReader evidenceReader, VariableGroup[] groups) {

        if (evidenceReader == null) {

            throw new NullPointerException();

        }

        if (network == null) {

            throw new NullPointerException();

        }

        if (groups == null) {

            throw new NullPointerException();

        }

        this.reader = evidenceReader;
        this.evidence = new DefaultEvidence(network);
        this.groups = groups;
        groupCount = this.groups.length;
        offsets = new int[groupCount];
        stateOffsets = new int[groupCount][];
        temporal = new boolean[groupCount];
        
        for (int g = 0; g < groupCount; g++) {

            VariableGroup group = groups[g];

            Variable variable = group.variable;
            // A group is temporal if its own variable or any of its continuous or discrete
            // variables is temporal; only temporal groups get more than one time slice.
            if (variable.getNode().getTemporalType() == TemporalType.TEMPORAL) {

                temporal[g] = true;

            }

            // offsets[g] starts as the continuous count and grows by each discrete variable's
            // state count, ending as the vector length. Example: two continuous variables plus
            // discrete ones with 3 and 2 states give stateOffsets [2, 5] and a length of 7.
            offsets[g] += group.continuous.length;

            Variable[] discrete = group.discrete;
            Variable[] continuous = group.continuous;

            stateOffsets[g] = new int[discrete.length];

            for (int i = 0; i < discrete.length; i++) {

                Variable discreteVariable = discrete[i];
                if (discreteVariable.getNode().getTemporalType() == TemporalType.TEMPORAL) {

                    temporal[g] = true;

                }

                stateOffsets[g][i] = offsets[g];
                offsets[g] += discrete[i].getStates().size();

            }

            for (int i = 0; i < continuous.length; i++) {

                Variable continuousVariable = continuous[i];
                if (continuousVariable.getNode().getTemporalType() == TemporalType.TEMPORAL) {

                    temporal[g] = true;

                }

            }

        }

    }

    public final void copyEvidence(Evidence evidence) {

        evidence.copy(this.evidence);

    }

    public final DoubleVector[][] getParameters() {

        return parameters;

    }

    /**
     * The number of groups, the first dimension of every result.
     */
    public final int getGroupCount() {

        return groupCount;

    }


    public final void close() {

        reader.close();

    }


    private EvidenceReader reader;
    private Evidence evidence;
    private DefaultReadOptions readOptions = new DefaultReadOptions();
    private VariableGroup[] groups;
    private DoubleVector[][] parameters;

    private int groupCount;
    private int[] offsets;
    private int[][] stateOffsets;
    private boolean[] temporal;

    /**
     * Only temporal variables are looked up at a time index; every other type uses a null index.
     */
    private static Integer timeIndexOf(Variable variable, int time) {

        switch (variable.getNode().getTemporalType()) {

            case CONTEMPORAL:

                return null;

            case TEMPORAL:

                return time;

            case INITIAL:

                return null;

            case TERMINAL:

                return null;

        }

        throw new IllegalStateException();

    }

    /**
     * Initial variables count only at the first slice and terminal ones only at the last; in a
     * non-temporal group both are slice 0, so both are active.
     */
    private static boolean isActive(Variable variable, int time, int maximum) {

        switch (variable.getNode().getTemporalType()) {

            case CONTEMPORAL:

                return true;

            case TEMPORAL:

                return true;

            case INITIAL:

                return time == 0;

            case TERMINAL:

                return time == maximum;

        }

        throw new IllegalStateException();

    }
    
    @Override
    public final boolean advance() {

        // The same evidence object is overwritten by every read.
        boolean found = reader.read(evidence, readOptions);

        // At the end of the data parameters keep the previous record's vectors.
        if (!found) {

            return found;

        }

        Integer maxTime = evidence.getMaxTime();
        // A record with no time steps is treated as having a single step, at index zero.
        if (maxTime == null) {

            maxTime = 0;

        }

        // A new array for each record, so arrays returned by an earlier current call stay
        // unchanged.
        parameters = new DoubleVector[groupCount][];

        for (int g = 0; g < groupCount; g++) {

            int maxActiveTime = temporal[g] ? maxTime : 0;

            // This local shadows the field; it is this group's row of time slices.
            DoubleVector[] parameters = this.parameters[g] = new DoubleVector[maxActiveTime + 1];

            VariableGroup group = groups[g];

            Variable[] continuousVariables = group.continuous;
            Variable[] discreteVariables = group.discrete;

            for (int ti = 0; ti <= maxActiveTime; ti++) {

                Map<Integer, Double> indexes = new HashMap<>();

                for (int i = 0; i < continuousVariables.length; i++) {

                    Variable nd = continuousVariables[i];
                    if (isActive(nd, ti, maxActiveTime)) {

                        Integer timeIndex = timeIndexOf(nd, ti);

                        Double value = evidence.get(nd, timeIndex);
                        
                        if (value != null) {

                            // Standardized value: with mean 10 and deviation 2, a value of 14
                            // becomes 2.0. A missing value is stored as an explicit null entry.
                            indexes.put(i, (value - group.means[i]) / group.deviations[i]);

                        } else {

                            indexes.put(i, null);

                        }

                    }

                }

                for (int i = 0; i < discreteVariables.length; i++) {

                    Variable nd = discreteVariables[i];
                    if (isActive(nd, ti, maxActiveTime)) {

                        Integer timeIndex = timeIndexOf(nd, ti);

                        Integer state = evidence.getState(nd, timeIndex);

                        int index = stateOffsets[g][i];

                        // A missing state leaves the whole block empty; a present one sets a
                        // single 1 at the block offset plus the state index, so state 1 of the
                        // block at offset 5 fills slot 6.
                        if (state != null) {

                            int ndOffset = index + state;

                            indexes.put(ndOffset, 1d);

                        }

                    }

                }

                // The vector length is the group's slot count, and its weight is the record's
                // evidence weight.
                parameters[ti] = new SparseDoubleVector(indexes, offsets[g], evidence.getWeight());

            }

        }

        return found;

    }

    @Override
    public final DoubleVector[][] current() {

        return parameters;

    }

    /**
     * Not supported: the evidence reader only reads forward. Open a new reader from the
     * EvidenceReaderFactory to read the data again.
     */
    @Override
    public final void reset() {

        throw new UnsupportedOperationException();

    }

}
