package com.selreto.inference;

import org.junit.jupiter.api.Test;

class VariableEliminationInferenceTest {

    @Test
    void exactPosteriorsOnDiscreteAndGaussianNetworks() throws Exception {
        RelevanceTreeInferenceTest.assertExactPosteriors(new VariableEliminationInferenceFactory());
    }
}
