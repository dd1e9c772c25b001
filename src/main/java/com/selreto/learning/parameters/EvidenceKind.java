package com.selreto.learning.parameters;

/**
 * Kinds of evidence used during learning.
 */
enum EvidenceKind
{

    /**
     * Evidence may be missing or soft
     */
    MAY_BE_MISSING_OR_SOFT_EVIDENCE,

    /**
     * Latent evidence only
     */
    LATENT_ONLY;

    public static EvidenceKind[] copyValues()
    {
        return values().clone();
    }
}
