/*
 * A value pair of an evidence type and an intervention type, with equality over both fields, so it
 * can be compared or used as a hash key. Both fields start null until set.
 */
package com.selreto.inference;

/**
 * Stores evidence type and intervention information.
 */
final public class EvidenceTypes
{
    /**
     * Creates a new EvidenceTypes.
     */
    public EvidenceTypes()
    {
    }

    /**
     * Gets the evidence type. Single values are treated as observations. Two and three values are treated as interventions.
     * @return The evidence type.
     */
    public final EvidenceType getEvidenceType()
    {
        return evidenceType;
    }

    /**
     * Sets the evidence type. Single values are treated as observations. Two and three values are treated as interventions.
     * @param value The evidence type.
     */
    public final void setEvidenceType(EvidenceType value)
    {
        evidenceType = value;
    }
    private EvidenceType evidenceType;

    /**
     * Gets the type of intervention. Not applied when a single value is provided. 
     * @return The type of intervention.
     */
    public final InterventionType getInterventionType()
    {
        return interventionType;
    }

    /**
     * Sets the type of intervention. Not applied when a single value is provided. 
     * @param value The type of intervention.
     */
    public final void setInterventionType(InterventionType value)
    {
        interventionType = value;
    }
    private InterventionType interventionType;

    /**
     * The enum fields are compared by reference, which is exact for enum constants. Two instances
     * with both fields null are also equal.
     */
    @Override
    public final boolean equals(Object obj)
    {
        if (!(obj instanceof EvidenceTypes))
        {
            return false;
        }
        EvidenceTypes et = (EvidenceTypes) obj;
        if (this.getEvidenceType() == et.getEvidenceType() && this.getInterventionType() == et.getInterventionType())
        {
            return true;
        }
        return false;
    }

    /**
     * Adds the two enum hash codes in a long and folds the high 32 bits into the low. Enum hash
     * codes are identity-based, so the result varies between JVM runs and is only good in memory.
     */
    @Override
    public final int hashCode()
    {
        long h;
        h = (this.getEvidenceType() == null ? 0 : this.getEvidenceType().hashCode()) + (this.getInterventionType() == null ? 0 : this.getInterventionType().hashCode());
        return (int) (h ^ (h >>> 32));
    }
}
