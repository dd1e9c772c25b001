package com.selreto.analysis;

import com.selreto.inference.InferenceFactory;
import com.selreto.inference.RelevanceTreeInferenceFactory;

/**
 * Defines options to control AutoInsight algorithm.
 */
public final class AutoInsightOptions
{
    private AutoInsightKLDivergence klDivergence = AutoInsightKLDivergence.NONE;
    private AutoInsightJSDivergence jsDivergence = AutoInsightJSDivergence.NONE;
    private InferenceFactory inferenceFactory = new RelevanceTreeInferenceFactory();
    private AutoInsightSamplingOptions sampling = new AutoInsightSamplingOptions();
    /**
     * Gets the inference algorithm to use for calculation.
     */
    public final InferenceFactory getInferenceFactory()
    {
        return inferenceFactory;
    }

    /**
     * Sets the inference algorithm to use for calculation.
     *
     * @throws NullPointerException value is null.
     */
    public final void setInferenceFactory(InferenceFactory value)
    {
        if (inferenceFactory == null ? value == null : inferenceFactory.equals(value)) {
            return;
        }

        if (value == null) {
            throw new NullPointerException("value");
        }

        inferenceFactory = value;
    }

    public final AutoInsightSamplingOptions getSampling()
    {
        return sampling;
    }

    public AutoInsightOptions() {
    }

    /**
     * K-L divergence between target distribution, and state distribution.
     */
    public final AutoInsightKLDivergence getKLDivergence()
    {
        return klDivergence;
    }

    /**
     * K-L divergence between target distribution, and state distribution.
     */
    public final void setKLDivergence(AutoInsightKLDivergence value)
    {
        if (klDivergence == value) {
            return;
        }

        klDivergence = value;
    }

    /**
     * J-S divergence between target distribution, and state distribution.
     */
    public final AutoInsightJSDivergence getJSDivergence()
    {
        return jsDivergence;
    }

    /**
     * J-S divergence between target distribution, and state distribution.
     */
    public final void setJSDivergence(AutoInsightJSDivergence value)
    {
        if (jsDivergence == value) {
            return;
        }

        jsDivergence = value;
    }
}
