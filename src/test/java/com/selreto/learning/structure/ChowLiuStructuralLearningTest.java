package com.selreto.learning.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ChowLiuStructuralLearningTest {

    @Test
    void chowLiuFindsTheTreeAndOrientsItFromTheRoot() throws Exception {
        LearningData data = new LearningData(LearningData.sprinkler(), 3000);
        ChowLiuStructuralLearningOptions options = new ChowLiuStructuralLearningOptions();
        options.setRoot(data.node("Rain"));
        ChowLiuStructuralLearningOutput output = (ChowLiuStructuralLearningOutput) new ChowLiuStructuralLearning().learn(data.command(), data.nodes(), options);
        // the data come from the tree Sprinkler - Cloudy - Rain - WetGrass, whose pairs carry more mutual
        // information than any pair they separate; rooted at Rain every link points away from Rain.
        assertEquals(3, output.getLinkOutputs().size());
        assertTrue(data.linked("Rain", "Cloudy") && data.linked("Rain", "WetGrass") && data.linked("Cloudy", "Sprinkler"));
    }
}
