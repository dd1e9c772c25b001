package com.selreto.learning.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TANStructuralLearningTest {

    @Test
    void tanLinksTheClassToEveryFeatureAndTheFeaturesInATree() throws Exception {
        LearningData data = new LearningData(LearningData.sprinkler(), 3000);
        TANStructuralLearningOptions options = new TANStructuralLearningOptions();
        options.setTarget(data.node("Rain"));
        options.setRoot(data.node("Sprinkler"));
        TANStructuralLearningOutput output = (TANStructuralLearningOutput) new TANStructuralLearning().learn(data.command(), data.nodes(), options);
        // Rain -> each of the 3 features, plus a 2-link tree over the features; given Rain, only Sprinkler and Cloudy
        // stay dependent, so that tree link is Sprinkler -> Cloudy (away from the root) and WetGrass hangs off either.
        assertEquals(5, output.getLinkOutputs().size());
        assertTrue(data.linked("Rain", "Cloudy") && data.linked("Rain", "WetGrass") && data.linked("Rain", "Sprinkler"));
        assertTrue(data.linked("Sprinkler", "Cloudy"));
    }
}
