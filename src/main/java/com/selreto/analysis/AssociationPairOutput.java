package com.selreto.analysis;

/**
 * The association measures calculated for a single pair.
 */
public final class AssociationPairOutput {
    private AssociationPair pair;
    private Double symmetricMutualInformation;
    private Double proficiencyXGivenY;
    private Double proficiencyYGivenX;
    private Double mutualInformation;
    private Double entropyX;
    private Double entropyY;

    AssociationPairOutput(AssociationPair pair, Double mutualInformation, Double proficiencyXGivenY, Double proficiencyYGivenX, Double symmetricMutualInformation, Double entropyX, Double entropyY) {
        this.pair = pair;
        this.mutualInformation = mutualInformation;
        this.proficiencyXGivenY = proficiencyXGivenY;
        this.proficiencyYGivenX = proficiencyYGivenX;
        this.symmetricMutualInformation = symmetricMutualInformation;
        this.entropyX = entropyX;
        this.entropyY = entropyY;
    }

    /**
     * The pair being measured.
     */
    public final AssociationPair getPair() {
        return pair;
    }

    /**
     * The symmetric mutual information.
     */
    public final Double getSymmetricMutualInformation() {
        return symmetricMutualInformation;
    }

    /**
     * The X proficiency given Y.
     */
    public final Double getProficiencyXGivenY() {
        return proficiencyXGivenY;
    }

    /**
     * The Y proficiency given X.
     */
    public final Double getProficiencyYGivenX() {
        return proficiencyYGivenX;
    }

    /**
     * Mutual information
     */
    public final Double getMutualInformation() {
        return mutualInformation;
    }

    /**
     * The entropy of the X distribution.
     */
    public final Double getEntropyX() {
        return entropyX;
    }

    /**
     * The entropy of the Y distribution.
     */
    public final Double getEntropyY() {
        return entropyY;
    }
}
