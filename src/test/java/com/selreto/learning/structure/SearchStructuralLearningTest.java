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
        // Cloudy -> Rain -> WetGrass: each adjacent pair shares 0.28 bits of information, so a link between them
        // raises the score; Cloudy and WetGrass are independent given Rain, so a third link only costs parameters.
        assertEquals(2, output.getLinkOutputs().size());
        assertTrue(data.linked("Cloudy", "Rain") || data.linked("Rain", "Cloudy"));
        assertTrue(data.linked("Rain", "WetGrass") || data.linked("WetGrass", "Rain"));
    }
}
