package com.selreto.learning.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selreto.inference.RelevanceTreeInferenceTest;
import org.junit.jupiter.api.Test;

class SearchStructuralLearningTest {

    @Test
    void searchAddsTheLinksThatRaiseTheScore() throws Exception {
        LearningData data = new LearningData(RelevanceTreeInferenceTest.chain(), 3000);
        SearchStructuralLearningOutput output = (SearchStructuralLearningOutput) new SearchStructuralLearning().learn(data.factory(), data.nodes(), new SearchStructuralLearningOptions());
        // Cloudy -> Rain -> WetGrass: the adjacent pairs share 1 - H(0.8) = 0.28 and 1 - H(0.9) = 0.53 bits, so a link raises the score;
        // Cloudy and WetGrass are independent given Rain, so a third link only costs parameters.
        assertEquals(2, output.getLinkOutputs().size());
        assertTrue(data.linked("Cloudy", "Rain") || data.linked("Rain", "Cloudy"));
        assertTrue(data.linked("Rain", "WetGrass") || data.linked("WetGrass", "Rain"));
    }
}
