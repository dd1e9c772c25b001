package com.selreto.learning.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Variable;
import com.selreto.inference.RelevanceTreeInferenceTest;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class FeatureSelectionAndLinkConstraintTest {

    @Test
    void featureSelectionRanksTheInformativeVariableAboveNoise() throws Exception {
        Network source = LearningData.sprinkler();
        Node noise = new Node("Noise", new String[] {"False", "True"});
        source.getNodes().add(noise);
        RelevanceTreeInferenceTest.setTable(noise, 0.5, 0.5);
        LearningData data = new LearningData(source, 3000);
        Variable rain = data.network.getVariables().get("Rain");
        List<Variable> variables = Arrays.asList(data.network.getVariables().get("Noise"), data.network.getVariables().get("WetGrass"));
        List<FeatureSelectionTest> tests = FeatureSelection.detect(variables, data.command(), rain, new FeatureSelectionOptions()).getTests();
        FeatureSelectionTest noiseTest = tests.get(0), wet = tests.get(1);
        assertEquals("WetGrass", wet.getVariable().getName());
        // P(Rain) = (0.5, 0.5) and WetGrass copies Rain with 0.9: I = ln 2 - H(0.9) = 0.6931 - 0.3251 = 0.368 nats; Noise shares none
        assertEquals(0.368, wet.getMutualInformation(), 0.02);
        assertEquals(0, noiseTest.getMutualInformation(), 0.005);
        assertTrue(wet.getOneMinusPValue() > noiseTest.getOneMinusPValue());
        assertTrue(wet.isFeature(0.05));
        assertFalse(noiseTest.isFeature(0.05));
    }

    /** Learns the collider A -> C <- B, C -> D (or the chain) by PC under one constraint; returns the links as "A->C B->C ...". */
    static String pc(boolean collider, String a, String b, LinkConstraintMethod method) throws Exception {
        LearningData data = new LearningData(collider ? PCStructuralLearningTest.collider() : RelevanceTreeInferenceTest.chain(), 3000);
        PCStructuralLearningOptions options = new PCStructuralLearningOptions();
        options.getLinkConstraints().add(new LinkConstraint(data.node(a), data.node(b), method, LinkConstraintFailureMode.THROW_EXCEPTION));
        new PCStructuralLearning().learn(data.command(), data.nodes(), options);
        StringBuilder links = new StringBuilder();
        data.network.getLinks().forEach(l -> links.append(links.length() == 0 ? "" : " ").append(l.getFrom().getName()).append("->").append(l.getTo().getName()));
        return links.toString();
    }

    @Test
    void pcHonoursEachLinkConstraintMethod() throws Exception {
        // unconstrained the collider gives A->C B->C C->D (see PCStructuralLearningTest)
        // D -> A forced; C - D must then point to C, since C->D would close the cycle D->A->C->D
        assertEquals("A->C D->A B->C D->C", pc(true, "D", "A", LinkConstraintMethod.A_TO_B));
        // the edge C - D exists, so it is turned to D->C; A - B does not, so nothing is added
        assertEquals("A->C B->C D->C", pc(true, "D", "C", LinkConstraintMethod.A_TO_B_IF_EXISTS));
        assertEquals("A->C B->C C->D", pc(true, "A", "B", LinkConstraintMethod.A_TO_B_IF_EXISTS));
        // C->D is compelled by the v-structure (D->C would make a second one), so there is no choice to honour;
        // the chain Cloudy - Rain - WetGrass has no v-structure, so the first edge goes whichever way is asked
        assertEquals("A->C B->C C->D", pc(true, "D", "C", LinkConstraintMethod.A_TO_B_IF_CHOICE));
        assertEquals("Rain->Cloudy Rain->WetGrass", pc(false, "Rain", "Cloudy", LinkConstraintMethod.A_TO_B_IF_CHOICE));
        assertEquals("Cloudy->Rain Rain->WetGrass", pc(false, "Cloudy", "Rain", LinkConstraintMethod.A_TO_B_IF_CHOICE));
        // the independent A and B are kept linked
        assertEquals("A->B A->C B->C C->D", pc(true, "A", "B", LinkConstraintMethod.A_TO_B_OR_B_TO_A));
        // the dependent C and D are kept apart
        assertEquals("A->C B->C", pc(true, "C", "D", LinkConstraintMethod.NOT_A_TO_B_OR_B_TO_A));
    }
}
