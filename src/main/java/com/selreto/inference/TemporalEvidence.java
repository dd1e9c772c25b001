/*
 * Keeps evidence for one variable across time slices. Each slice index holds a hard Double value,
 * a soft likelihood row, or nothing. It also holds an intervention type, which only hard entries
 * may carry. Three parallel arrays always share one length, and ensureCapacity grows them
 * together. Every setter and remover keeps count and lastIndex in step, so callers never need to
 * scan.
 */
package com.selreto.inference;

import com.selreto.Variable;

final class TemporalEvidence
{
    /**
     * Shared zero-length defaults. Nothing can be written into them, and ensureCapacity replaces
     * them before the first write.
     */
    private static Double[] EMPTY_EVIDENCE = new Double[0];
    private static double[][] EMPTY_SOFT = new double[0][];
    private static InterventionType[] EMPTY_INTERVENTIONS = new InterventionType[0];

    private InterventionType[] interventions = EMPTY_INTERVENTIONS;

    private Variable variable;

    private Double[] hardEvidence = EMPTY_EVIDENCE;
    private double[][] softEvidence = EMPTY_SOFT;
    private int count = 0;
    /**
     * Highest slice index with hard or soft evidence, or null when there is none.
     */
    private Integer lastIndex;

    public TemporalEvidence(Variable variable)
    {
        this.variable = variable;
    }

    public final double[][] getSoftEvidence()
    {
        return softEvidence;
    }

    /**
     * Reallocates each non-empty array and each soft row, so later edits to the copy or the
     * original do not show in the other. Null soft rows stay null.
     */
    public final TemporalEvidence copy()
    {
        TemporalEvidence result = new TemporalEvidence(variable);

        if (this.variable != result.variable)
            throw new IllegalStateException("Variable mismatch");

        result.lastIndex = this.lastIndex;
        result.count = this.count;

        if (result.hardEvidence.length != 0 || this.hardEvidence.length != 0)
        {
            result.hardEvidence = new Double[this.hardEvidence.length];
            System.arraycopy(this.hardEvidence, 0, result.hardEvidence, 0, this.hardEvidence.length);
        }

        if (result.softEvidence.length != 0 || this.softEvidence.length != 0)
        {
            result.softEvidence = new double[this.softEvidence.length][];
            for (int i = 0; i < result.softEvidence.length; i++)
            {
                if (this.softEvidence[i] == null)
                    continue;

                result.softEvidence[i] = new double[this.softEvidence[i].length];
                System.arraycopy(this.softEvidence[i], 0, result.softEvidence[i], 0, this.softEvidence[i].length);
            }
        }

        if (result.interventions.length != 0 || this.interventions.length != 0)
        {
            result.interventions = new InterventionType[this.interventions.length];
            System.arraycopy(this.interventions, 0, result.interventions, 0, this.interventions.length);
        }

        return result;
    }

    public final int getCount()
    // Number of non null hard evidence and non null soft evidence.
    {
        return count;
    }

    public final EvidenceType getEvidenceType(int i)
    {
        if (hardEvidence.length > i && hardEvidence[i] != null)
        {
            return EvidenceType.HARD;
        }
        else if (softEvidence.length > i && softEvidence[i] != null)
        {
            return EvidenceType.SOFT;
        }

        return EvidenceType.NONE;
    }

    /**
     * A hard entry reports its stored intervention, with null read as NONE. A soft entry must have
     * no intervention other than NONE, or this throws. Out-of-range indices report NONE.
     */
    public final EvidenceTypes getEvidenceTypes(int i)
    {
        EvidenceTypes result = new EvidenceTypes();

        if (hardEvidence.length > i && hardEvidence[i] != null)
        {
            result.setEvidenceType(EvidenceType.HARD);
            result.setInterventionType(interventions[i] != null ?
                interventions[i] :
                InterventionType.NONE);

            return result;
        }
        else if (softEvidence.length > i && softEvidence[i] != null)
        {

            result.setEvidenceType(EvidenceType.SOFT);

            if (interventions[i] != null && interventions[i] != InterventionType.NONE)
                throw new IllegalStateException();

            result.setInterventionType(InterventionType.NONE);

            return result;
        }

        result.setEvidenceType(EvidenceType.NONE);
        result.setInterventionType(InterventionType.NONE);
        return result;
    }

    /**
     * Keeps the current capacity and only nulls the slots, so later sets at these indices need no
     * regrowth.
     */
    public final void clear()
    {
        count = 0;
        for (int i = 0; i < hardEvidence.length; i++)
        {
            hardEvidence[i] = null;
            softEvidence[i] = null;
            interventions[i] = null;
        }

        lastIndex = null;
    }

    /**
     * Returns early for an empty or out-of-range slot, so count is never decremented for a slot
     * that holds nothing.
     */
    public final void removeEvidence(int i)
    {
        if ((hardEvidence.length <= i || hardEvidence[i] == null) && (softEvidence.length <= i || softEvidence[i] == null))
            return;

        count--;
        hardEvidence[i] = null;
        softEvidence[i] = null;
        interventions[i] = null;

        // Only removing the current last item moves lastIndex, found by scanning down from i-1.
        // With evidence at 1 and 4, removing 4 leaves 1. Removing the only item leaves null.
        if (i == lastIndex)
        {
            lastIndex = null;
            for (int j = i - 1; j >= 0; j--)
            {
                if (hardEvidence[j] != null || softEvidence[j] != null)
                {
                    lastIndex = j;
                    break;
                }
            }
        }
    }

    public final Double getHardEvidence(int i)
    {
        if (i < hardEvidence.length)
            return hardEvidence[i];

        return null;
    }

    public final void setHardEvidence(Double value, int i, InterventionType interventionType)
    {
        DefaultEvidence.checkValue(variable, value);

        ensureCapacity(i + 1);

        // An occupied slot is uncounted here and counted again only if the new value is non-null.
        // Replacing one value with another therefore leaves count unchanged, and setting null
        // lowers it by one.
        if (hardEvidence[i] != null || softEvidence[i] != null)
        {
            count--;
        }

        softEvidence[i] = null;
        hardEvidence[i] = value;
        interventions[i] = interventionType;

        if (value != null)
            count++;

        // If lastIndex is above i, the last item cannot change. Otherwise the scan runs down from
        // i, which also covers clearing the last slot. For example, with lastIndex 5 and evidence
        // at 3, setting slot 5 to null moves lastIndex to 3.
        if (lastIndex == null || lastIndex <= i)
        {
            for (int j = i; j >= 0; j--)
            {
                if (hardEvidence[j] != null || softEvidence[j] != null)
                {
                    lastIndex = j;
                    break;
                }
            }
        }
    }

    public final void setSoftEvidence(double[] likelihoods, int i)
    {
        ensureCapacity(i + 1);

        if (hardEvidence[i] != null || softEvidence[i] != null)
        {
            count--;
        }

        // Any hard value and intervention at i are dropped even when likelihoods is null, which
        // leaves the slot empty.
        hardEvidence[i] = null;
        interventions[i] = null;

        if (likelihoods == null)
        {
            softEvidence[i] = null;
        }
        else
        {
            // The row is sized to the variable's state count and filled from index 0. likelihoods
            // must not be longer than that count, or arraycopy throws. A shorter array leaves
            // trailing zeros.
            softEvidence[i] = new double[variable.getStates().size()];

            System.arraycopy(likelihoods, 0, softEvidence[i], 0, likelihoods.length);
            count++;
        }

        if (lastIndex == null || lastIndex <= i)
        {
            for (int j = i; j >= 0; j--)
            {
                if (hardEvidence[j] != null || softEvidence[j] != null)
                {
                    lastIndex = j;
                    break;
                }
            }
        }
    }

    /**
     * v must hold at least as many entries as the variable has states; only that many entries are
     * written.
     */
    public final void fillEvidence(double[] v, int io)
    {
        EvidenceType evidenceType = getEvidenceType(io);
        if (evidenceType == EvidenceType.SOFT)
        {
            System.arraycopy(softEvidence[io], 0, v, 0, variable.getStates().size());
        }
        else if (evidenceType == EvidenceType.HARD)
        {
            // The hard value is truncated to an int and used as a state index to build a one-hot
            // vector. For example, 2.0 with four states gives [0, 0, 1, 0].
            int evidenceState = (int)(hardEvidence[io].doubleValue());

            int len = variable.getStates().size();
            for (int i = 0; i < len; i++)
            {
                v[i] = i == evidenceState ?
                    1.0 :
                    0.0;
            }
        }
        else
        {
            // No evidence, fill with 1s.

            int len = variable.getStates().size();
            for (int i = 0; i < len; i++)
            {
                v[i] = (double)1;
            }
        }
    }

    /**
     * Grows to exactly size with no headroom and never shrinks. Existing slots are copied across,
     * so each index keeps its entry.
     */
    private void ensureCapacity(int size)
    {
        if (hardEvidence.length < size)
        {
            Double[] newHard = new Double[size];
            double[][] newSoft = new double[size][];
            InterventionType[] newInterventions = new InterventionType[size];

            for (int i = 0; i < hardEvidence.length; i++)
            {
                newHard[i] = hardEvidence[i];
                newSoft[i] = softEvidence[i];
                newInterventions[i] = interventions[i];
            }
            hardEvidence = newHard;
            softEvidence = newSoft;
            interventions = newInterventions;
        }
    }

    /**
     * Copies length hard values, nulls included, starting at evidenceIndex. Only the evidence side
     * is bounds-checked, so values must already be large enough.
     */
    public final void getHardEvidenceRange(Double[] values, int valuesIndex, int evidenceIndex, int length)
    {
        int max = valuesIndex + length;

        if (evidenceIndex + length > hardEvidence.length)
            throw new IllegalStateException(String.format("Request exceeds the maximum temporal evidence for variable [%s].",
                variable));

        for (int i = valuesIndex, j = evidenceIndex; i < max; i++, j++)
            values[i] = hardEvidence[j];
    }

    public final void setHardEvidenceRange(Double[] values, int valuesIndex, int evidenceIndex, int length)
    {
        int max = valuesIndex + length;

        // Every value is checked before ensureCapacity runs or any slot is written.
        for (int i = valuesIndex; i < max; i++)
        {
            DefaultEvidence.checkValue(variable, values[i]);
        }

        ensureCapacity(evidenceIndex + length);

        for (int i = valuesIndex, j = evidenceIndex; i < max; i++, j++)
        {
            if (hardEvidence[j] != null || softEvidence[j] != null)
                count--;

            Double v = values[i];

            hardEvidence[j] = v;
            softEvidence[j] = null;
            interventions[j] = null;

            if (v != null)
                count++;
        }

        // A range can both set and clear slots, so lastIndex is rescanned from the top of the
        // array.
        lastIndex = null;
        for (int i = hardEvidence.length - 1; i >= 0; i--)
        {
            if (hardEvidence[i] != null || softEvidence[i] != null)
            {
                lastIndex = i;
                break;
            }
        }
    }

    public final Integer getLastIndex()
    // Last non null evidence item
    {
        return lastIndex;
    }
}
