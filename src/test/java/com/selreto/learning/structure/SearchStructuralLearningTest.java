package com.selreto.learning.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selreto.data.DataRow;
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

    @Test
    void searchNeedsEachLatentNodeLinkedToAnObservedOne() throws Exception {
        // Cloudy and Rain are never observed; a required link between just the two of them ties neither to the data
        LearningData data = new LearningData(RelevanceTreeInferenceTest.chain(), 500);
        for (DataRow row : data.table.getRows()) {
            row.set(0, null);
            row.set(1, null);
        }
        SearchStructuralLearningOptions options = new SearchStructuralLearningOptions();
        options.getLinkConstraints().add(new LinkConstraint(data.node("Cloudy"), data.node("Rain"), LinkConstraintMethod.A_TO_B, LinkConstraintFailureMode.IGNORE));
        assertThrows(UnsupportedOperationException.class, () -> new SearchStructuralLearning().learn(data.factory(), data.nodes(), options));
        // linked to the observed WetGrass as well, each latent node is tied to the data
        options.getLinkConstraints().add(new LinkConstraint(data.node("Cloudy"), data.node("WetGrass"), LinkConstraintMethod.A_TO_B, LinkConstraintFailureMode.IGNORE));
        options.getLinkConstraints().add(new LinkConstraint(data.node("Rain"), data.node("WetGrass"), LinkConstraintMethod.A_TO_B, LinkConstraintFailureMode.IGNORE));
        new SearchStructuralLearning().learn(data.factory(), data.nodes(), options);
        assertTrue(data.linked("Cloudy", "Rain") && data.linked("Cloudy", "WetGrass") && data.linked("Rain", "WetGrass"));
    }
}
